/*
 * Stand-in for the backend's sign-in and account paths (captcha, login, refresh, logout, /user/me,
 * SMS codes, register, reset password) and for its file host (/files/{id}). Part of the stand-in
 * server in StubServer.kt.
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
    route("POST", "/auth/sms/send", auth = false) { call ->
        val phone = call.q("phoneNumber").orEmpty()
        val scene = call.q("scene").orEmpty()
        if (!PHONE_RULE.matches(phone)) throw ApiError(400, "手机号格式不正确")
        val known = store.users.any { it.phone == phone || it.username == phone }
        when (scene) {
            "register" -> if (known) throw ApiError(400, "该手机号已注册")
            "reset" -> if (!known) throw ApiError(400, "该手机号未注册")
            else -> throw ApiError(400, "不支持的短信场景")
        }
        val code = (1..6).map { Random.nextInt(10) }.joinToString("")
        store.smsCodes["$phone:$scene"] = code
        println("[stub] sms $phone $scene code $code")
        null
    }
    route("POST", "/auth/register", auth = false) { call ->
        val body = call.json()
        val phone = body.optString("phoneNumber")
        val password = body.optString("password")
        if (!PHONE_RULE.matches(phone)) throw ApiError(400, "手机号格式不正确")
        if (password.length !in 8..20) throw ApiError(400, "密码长度必须为8~20位")
        if (!body.optBoolean("agreementAccepted")) throw ApiError(400, "请先同意用户服务协议与隐私政策")
        if (store.users.any { it.phone == phone || it.username == phone }) throw ApiError(400, "该手机号已注册")
        useSmsCode(phone, "register", body.optString("smsCode"))
        val plan = store.plans.first { it.registrationDefault }
        store.users += UserRow(
            store.newId(), phone, phone, password, body.optString("displayName").ifBlank { null }, mutableListOf("USER"),
            planId = plan.id, maxUsage = plan.maxUsage,
            gift = JSONObject().put("planName", plan.name).put("quota", plan.maxUsage).put("grantedAt", now()),
        )
        null
    }
    route("POST", "/auth/reset-password", auth = false) { call ->
        val body = call.json()
        val phone = body.optString("phoneNumber")
        val password = body.optString("newPassword")
        val user = store.users.firstOrNull { it.phone == phone } ?: throw ApiError(400, "该手机号未注册")
        if (password.length !in 8..20) throw ApiError(400, "密码长度必须为8~20位")
        useSmsCode(phone, "reset", body.optString("smsCode"))
        user.password = password
        store.endSessions(user.id)
        null
    }
    route("GET", "/user/me") { call -> store.userJson(call.me()) }
    route("GET", "/files/{id}", auth = false) { call ->
        RawReply(store.images[call.vars.getValue("id")] ?: throw ApiError(404, "图片不存在"), "image/png")
    }
}

private val PHONE_RULE = Regex("^1[3-9]\\d{9}$")

/** An SMS code is used up once it matched. */
private fun StubServer.useSmsCode(phone: String, scene: String, code: String) {
    if (store.smsCodes["$phone:$scene"] != code.trim()) throw ApiError(400, "短信验证码错误或已过期")
    store.smsCodes.remove("$phone:$scene")
}
