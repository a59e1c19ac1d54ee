/*
 * Stand-in for the app's backend server, which cannot be had here: a small working replacement
 * that serves, under /api on 127.0.0.1, the paths ApiClient calls, with data held in memory
 * (Store.kt). Replies follow ApiClient's shape: {"success":true,"data":…}, or a status with
 * {"success":false,"message":…}. Not the real server.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A refused call: the status and the message the app shows. */
class ApiError(val status: Int, message: String) : Exception(message)

/** A reply that is not JSON, such as an image. */
class RawReply(val bytes: ByteArray, val contentType: String)

class Call(
    val method: String,
    val path: String,
    val vars: Map<String, String>,
    val query: Map<String, String>,
    val body: ByteArray,
    val contentType: String,
    val user: UserRow?,
) {
    fun json() = JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" })
    fun id(name: String = "id") = vars.getValue(name).toLong()
    fun q(name: String) = query[name]
    fun me() = user ?: throw ApiError(401, "未登录")

    /** One page of [rows] by the page and size query, as `{content, totalElements}`. */
    fun paged(rows: List<JSONObject>, defaultSize: Int = 20): JSONObject {
        val size = q("size")?.toIntOrNull() ?: defaultSize
        val from = (q("page")?.toIntOrNull() ?: 0) * size
        return JSONObject().put("content", JSONArray(rows.drop(from).take(size))).put("totalElements", rows.size)
    }

    /** The file parts of a multipart/form-data body, by field name. */
    fun files(): Map<String, ByteArray> {
        val boundary = contentType.substringAfter("boundary=", "").ifBlank { throw ApiError(400, "缺少文件") }
        val marker = "--$boundary".toByteArray()
        val parts = mutableMapOf<String, ByteArray>()
        var start = indexOf(body, marker, 0)
        while (start >= 0) {
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0) break
            val next = indexOf(body, "\r\n".toByteArray() + marker, headerEnd)
            if (next < 0) break
            val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headerEnd + 4, next)
            start = next + 2
        }
        return parts
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

private class Route(val method: String, val regex: Regex, val names: List<String>, val auth: Boolean, val handler: (Call) -> Any?)

class StubServer(port: Int = 0, tokenLifetimeSeconds: Long = 7200) {
    val store = Store(tokenLifetimeSeconds)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = mutableListOf<Route>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        authRoutes()
        hallRoutes()
        imageRoutes()
        taskRoutes()
        profileRoutes()
        adminRoutes()
        schemeAdminRoutes()
        server.createContext("/api") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Adds a path such as "/admin/users/{id}/toggle"; auth routes need a live bearer token. */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, regex, names, auth, handler)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, bytes, type) = try {
            val path = exchange.requestURI.rawPath.removePrefix("/api")
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val body = exchange.requestBody.readBytes()
            val match = routes.firstNotNullOfOrNull { route ->
                route.regex.matchEntire(path)?.takeIf { route.method == exchange.requestMethod }?.let { route to it }
            } ?: throw ApiError(404, "接口不存在：${exchange.requestMethod} $path")
            val (route, found) = match
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = bearer?.let { store.userForToken(it) }
            if (route.auth && user == null) throw ApiError(401, "登录已过期，请重新登录")
            val vars = route.names.zip(found.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
            val call = Call(exchange.requestMethod, path, vars, query, body, exchange.requestHeaders.getFirst("Content-Type").orEmpty(), user)
            when (val result = synchronized(store) { route.handler(call) }) {
                is RawReply -> Triple(200, result.bytes, result.contentType)
                else -> Triple(200, JSONObject().put("success", true).put("data", result ?: JSONObject.NULL).toString().toByteArray(), JSON)
            }
        } catch (error: ApiError) {
            Triple(error.status, JSONObject().put("success", false).put("message", error.message).toString().toByteArray(), JSON)
        } catch (error: Exception) {
            Triple(500, JSONObject().put("success", false).put("message", "服务器错误：${error.message}").toString().toByteArray(), JSON)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}

/** Starts the stand-in on the port of -Dstub.port (8480 unless set) until the process ends. */
fun main() {
    val port = System.getProperty("stub.port")?.toInt() ?: 8480
    val lifetime = System.getProperty("stub.tokenSeconds")?.toLong() ?: 7200
    val server = StubServer(port, lifetime).start()
    println("Stand-in server at ${server.baseUrl}")
}
