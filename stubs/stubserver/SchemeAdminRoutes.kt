/*
 * Stand-in for the backend's scheme management (/admin/schemes..., /admin/upload/scheme-cover).
 * Part of the stand-in server in StubServer.kt.
 */
package stubserver

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

fun StubServer.schemeAdminRoutes() {
    fun Call.need(vararg codes: String) {
        val user = me()
        if ("SUPER_ADMIN" !in user.roles && codes.none { it in store.permissionCodes(user) }) throw ApiError(403, "无方案管理权限")
    }
    val anyScheme = arrayOf("SCHEME:CREATE", "SCHEME:EDIT", "SCHEME:DELETE")
    fun scheme(id: Long) = store.schemes.firstOrNull { it.id == id } ?: throw ApiError(404, "方案不存在")
    fun JSONObject.strings(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
    fun JSONObject.longOrNull(key: String) = if (has(key) && !isNull(key)) getLong(key) else null
    // Image paths are stored as sent.
    fun SchemeRow.fill(body: JSONObject) = apply {
        name = body.optString("name"); description = body.optString("description")
        groupName = body.optString("groupName"); brand = body.optString("brand")
        isPublic = body.optBoolean("isPublic", true); extraPrompt = body.optString("extraPrompt")
        sortOrder = body.optInt("sortOrder"); isActive = body.optBoolean("isActive", true)
        coverUrl = body.optString("coverUrl"); hdCoverUrl = body.optString("hdCoverUrl")
        previewUrls = body.strings("previewUrls"); previewHdUrls = body.strings("previewHdUrls")
        privateUrls = body.strings("privateUrls"); privateHdUrls = body.strings("privateHdUrls")
    }

    route("GET", "/admin/schemes") { call ->
        call.need(*anyScheme)
        val rows = store.schemes.sortedWith(compareByDescending<SchemeRow> { it.isPinned }.thenByDescending { it.pinnedAt }.thenBy { it.sortOrder })
        call.paged(rows.map { store.schemeJson(it, baseUrl) })
    }
    route("GET", "/admin/schemes/groups") { call ->
        call.need(*anyScheme)
        JSONArray(store.schemes.map { it.groupName }.distinct())
    }
    route("GET", "/admin/schemes/brands") { call ->
        call.need(*anyScheme)
        JSONArray(store.schemes.map { it.brand }.distinct())
    }
    route("POST", "/admin/schemes") { call ->
        call.need("SCHEME:CREATE")
        val body = call.json()
        val row = SchemeRow(store.newId(), "", "", "", "", "", "", emptyList(), emptyList(),
            tenantId = body.longOrNull("tenantId"), ownerUserId = body.longOrNull("ownerUserId")).fill(body)
        store.schemes += row
        store.schemeJson(row, baseUrl)
    }
    route("PUT", "/admin/schemes/{id}") { call ->
        call.need("SCHEME:EDIT")
        store.schemeJson(scheme(call.id()).fill(call.json()), baseUrl)
    }
    route("DELETE", "/admin/schemes/{id}") { call ->
        call.need("SCHEME:DELETE")
        store.schemes.remove(scheme(call.id()))
        null
    }
    route("PATCH", "/admin/schemes/{id}/pin") { call ->
        call.need("SCHEME:EDIT")
        val row = scheme(call.id())
        row.isPinned = call.q("pinned") == "true"
        row.pinnedAt = if (row.isPinned) now() else null
        store.schemeJson(row, baseUrl)
    }
    // The display copy is at most 800 px on its longer side; the HD copy is the upload itself.
    route("POST", "/admin/upload/scheme-cover") { call ->
        call.need("SCHEME:CREATE", "SCHEME:EDIT")
        val bytes = call.files()["file"] ?: throw ApiError(400, "缺少文件")
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw ApiError(400, "图片格式无法解析")
        val scale = minOf(1.0, 800.0 / maxOf(image.width, image.height))
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        val display = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        display.createGraphics().apply { drawImage(image, 0, 0, w, h, null); dispose() }
        JSONObject().put("displayUrl", baseUrl + store.addImage(StubImages.encode(display, "jpg")))
            .put("hdUrl", baseUrl + store.addImage(bytes))
    }
}
