/*
 * Stand-in for the backend's image generation and its results (/images/process, content,
 * download); generation is a plain stand-in made from the uploaded photo, no model. Part of the
 * stand-in server in StubServer.kt.
 */
package stubserver

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.json.JSONObject

fun StubServer.imageRoutes() {
    // preview=true serves a quarter-size copy; the full image is the HD one.
    route("GET", "/images/{id}/content") { call ->
        val task = store.task(call.me(), call.vars.getValue("id"))
        val bytes = task.results.getOrNull(call.q("index")?.toIntOrNull() ?: 0) ?: throw ApiError(404, "图片不存在")
        RawReply(if (call.q("preview") == "true") shrink(bytes) else bytes, "image/jpeg")
    }
    route("POST", "/images/{id}/download") { call ->
        val task = store.task(call.me(), call.vars.getValue("id"))
        val index = call.q("index")?.toIntOrNull() ?: 0
        if (index !in task.results.indices) throw ApiError(404, "图片不存在")
        task.hdUnlocked = true
        JSONObject().put("url", "$baseUrl/images/${task.id}/content?index=$index&preview=false")
    }
}

private fun shrink(bytes: ByteArray): ByteArray {
    val source = ImageIO.read(ByteArrayInputStream(bytes)) ?: return bytes
    val small = BufferedImage((source.width / 4).coerceAtLeast(1), (source.height / 4).coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
    small.createGraphics().apply { drawImage(source, 0, 0, small.width, small.height, null); dispose() }
    return StubImages.encode(small, "jpg")
}
