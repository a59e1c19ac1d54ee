/*
 * Stand-in for the backend's sign-in and account paths (captcha, login, refresh, logout, /user/me)
 * and for its file host (/files/{id}). Part of the stand-in server in StubServer.kt.
 */
package stubserver

import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import org.json.JSONObject

fun StubServer.authRoutes() {
    route("GET", "/auth/captcha", auth = false) {
        val id = UUID.randomUUID().toString()
        val code = (1..4).map { Random.nextInt(10) }.joinToString("")
        store.captchas[id] = code
        println("[stub] captcha $id code $code")
        JSONObject().put("captchaId", id)
            .put("imageBase64", Base64.getEncoder().encodeToString(StubImages.captcha(code)))
    }
    route("POST", "/auth/login", auth = false) { call ->
        val body = call.json()
        // A captcha is good for one try, right or wrong.
        val code = store.captchas.remove(body.optString("captchaId"))
        if (code == null || code != body.optString("captchaCode").trim()) throw ApiError(400, "验证码错误或已过期")
        val name = body.optString("username")
        val user = store.users.firstOrNull { it.username == name || it.phone == name }
        if (user == null || user.password != body.optString("password")) throw ApiError(400, "用户名或密码错误")
        if (user.status != "ACTIVE") throw ApiError(403, "账号已停用")
        user.lastLoginAt = now()
        store.issueTokens(user).put("user", store.userJson(user))
    }
    route("POST", "/auth/refresh", auth = false) { call ->
        val user = store.useRefreshToken(call.json().optString("refreshToken")) ?: throw ApiError(401, "登录已过期，请重新登录")
        store.issueTokens(user)
    }
    route("POST", "/auth/logout") { call ->
        store.endSessions(call.me().id)
        null
    }
    route("GET", "/user/me") { call -> store.userJson(call.me()) }
    route("GET", "/files/{id}", auth = false) { call ->
        RawReply(store.images[call.vars.getValue("id")] ?: throw ApiError(404, "图片不存在"), "image/png")
    }
}
