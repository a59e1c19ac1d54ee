/*
 * Stand-in for the backend's image generation and its results (/images/process, content,
 * download); generation is a plain stand-in made from the uploaded photo, no model. Part of the
 * stand-in server in StubServer.kt.
 */
package stubserver

import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

fun StubServer.imageRoutes() {
    // One generation: counts against the user's quota and the scheme's usage.
    route("POST", "/images/process") { call ->
        val me = call.me()
        if (me.maxUsage - me.usedCount <= 0) throw ApiError(400, "剩余次数不足，请购买套餐")
        val scheme = store.schemes.firstOrNull { it.id == call.q("schemeId")?.toLongOrNull() } ?: throw ApiError(404, "方案不存在")
        val photo = call.files()["images"] ?: throw ApiError(400, "请上传照片")
        val reference = call.q("schemeImageUrl")?.substringAfterLast("/files/", "")?.let { store.images[it] }
            ?: store.images[scheme.coverUrl.substringAfterLast("/files/")]
        val filename = Regex("filename=\"([^\"]*)\"").find(String(call.body.copyOf(minOf(call.body.size, 600)), Charsets.UTF_8))
        val task = TaskRow(
            UUID.randomUUID().toString(), "IMG" + store.newId(), me.id, scheme.name,
            filename?.groupValues?.get(1) ?: "photo.jpg", "SUCCESS", null, listOf(composite(photo, reference)),
        )
        store.tasks += task
        me.usedCount++
        scheme.usageCount++
        JSONObject().put("id", task.id).put("taskNumber", task.taskNumber).put("schemeName", task.schemeName)
            .put("resultUrls", JSONArray(listOf("$baseUrl/images/${task.id}/content?index=0&preview=true")))
            .put("status", task.status).put("hdUnlocked", task.hdUnlocked)
    }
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

/** The stand-in result: the photo, with the reference image framed in its middle (no model). */
private fun composite(photo: ByteArray, reference: ByteArray?): ByteArray {
    val source = ImageIO.read(ByteArrayInputStream(photo)) ?: throw ApiError(400, "图片格式无法解析")
    val out = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply {
        drawImage(source, 0, 0, null)
        val (x, y, w, h) = listOf(source.width / 3, source.height / 5, source.width / 3, source.height * 3 / 5)
        reference?.let { ImageIO.read(ByteArrayInputStream(it)) }?.let { drawImage(it, x, y, w, h, null) }
        color = Color(0x0B979A)
        stroke = BasicStroke(maxOf(2f, source.width / 80f))
        drawRect(x, y, w, h)
        dispose()
    }
    return StubImages.encode(out, "jpg")
}
