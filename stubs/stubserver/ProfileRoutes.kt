/*
 * Stand-in for the backend's account paths (avatar, password, upgrade and bind applications) and
 * for WeChat payment, a billing stand-in that always answers unpaid. Part of the stand-in server in
 * StubServer.kt.
 * Orders start as NOTPAY and no WeChat notice ever reaches the stand-in, so none is ever paid.
 */
package stubserver

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun StubServer.profileRoutes() {
    route("POST", "/user/avatar") { call ->
        val bytes = call.files()["file"] ?: throw ApiError(400, "缺少文件")
        val url = store.absolute(store.addImage(bytes), baseUrl)
        call.me().avatarUrl = url
        url
    }
    route("POST", "/auth/change-password") { call ->
        val me = call.me()
        val body = call.json()
        if (body.optString("currentPassword") != me.password) throw ApiError(400, "原密码错误")
        if (body.optString("newPassword").length !in 8..20) throw ApiError(400, "新密码长度必须为8~20位")
        me.password = body.optString("newPassword")
        store.endSessions(me.id)
        null
    }
    route("GET", "/user/apply-tenant-upgrade/status") { call ->
        val me = call.me()
        store.approvals.lastOrNull { it.applicantId == me.id && it.type == "TENANT_UPGRADE" }?.status ?: "NONE"
    }
    route("POST", "/user/apply-tenant-upgrade") { call ->
        val me = call.me()
        val body = call.json()
        if (store.approvals.any { it.applicantId == me.id && it.type == "TENANT_UPGRADE" && it.status == "PENDING" }) {
            throw ApiError(400, "已有升级申请正在审核中")
        }
        val company = body.optString("companyName").trim()
        val phone = body.optString("contactPhone").trim()
        if (company.isEmpty() || phone.isEmpty()) throw ApiError(400, "请填写公司名称和联系电话")
        store.approvals += ApprovalRow(
            store.newId(), "TENANT_UPGRADE", me.id,
            JSONObject().put("companyName", company).put("contactPhone", phone).put("reason", body.optString("reason")),
        )
        null
    }
    route("POST", "/user/apply-bind-tenant") { call ->
        val me = call.me()
        val body = call.json()
        if (me.tenantId != null) throw ApiError(400, "已绑定租户")
        val keyword = body.optString("tenantKeyword").trim()
        val tenant = store.tenants.firstOrNull { it.name == keyword || it.contactPhone == keyword }
            ?: throw ApiError(404, "未找到该租户，请核对租户手机号")
        store.approvals += ApprovalRow(
            store.newId(), "BIND_TENANT", me.id,
            JSONObject().put("tenantKeyword", keyword).put("reason", body.optString("reason")).put("tenantId", tenant.id),
        )
        null
    }
    route("GET", "/user/applications") { call ->
        val me = call.me()
        JSONArray(store.approvals.filter { it.applicantId == me.id }.reversed().map { store.approvalJson(it) })
    }
    route("GET", "/payments/wechat/plans") {
        JSONArray(store.plans.filter { it.isActive && it.planType != "FREE" }.map { plan ->
            val skill = store.skills.firstOrNull { it.id == plan.skillId }
            JSONObject().put("id", plan.id).put("planType", plan.planType).put("name", plan.name)
                .put("description", plan.description).put("maxUsage", plan.maxUsage).put("price", plan.price)
                .put("hdDownloadPrice", plan.hdDownloadPrice).put("isActive", plan.isActive).put("createdAt", plan.createdAt)
                .put("planCode", plan.planCode ?: JSONObject.NULL).put("registrationDefault", plan.registrationDefault)
                .put("skill", skill?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
        })
    }
    route("POST", "/payments/wechat/app/orders") { call ->
        val me = call.me()
        val plan = store.plan(call.json().optLong("planId"))
        if (!plan.isActive || plan.planType == "FREE") throw ApiError(400, "该套餐不可购买")
        val order = OrderRow(store.newId(), "WX" + System.currentTimeMillis() + me.id, me.id, plan.name, plan.price, "WECHAT_APP", "NOTPAY", plan.id)
        store.orders += order
        val fields = sortedMapOf(
            "appId" to "YOUR_WECHAT_APP_ID", "partnerId" to "stub-partner", "prepayId" to "wx_prepay_${order.id}",
            "packageValue" to "Sign=WXPay", "nonceStr" to UUID.randomUUID().toString().replace("-", ""),
            "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        )
        val text = fields.entries.joinToString("&") { "${it.key.lowercase()}=${it.value}" }
        // The sign is the uppercase hex MD5 of the sorted fields joined as lowercase key=value
        // pairs, with no merchant key added. WeChat Pay's MD5 signing appends "&key=" and the
        // merchant key before hashing, so this sign would not pass WeChat's check.
        val sign = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
        JSONObject(fields as Map<*, *>).put("sign", sign).put("tradeNo", order.orderNo).put("planId", plan.id)
            .put("planName", plan.name).put("amount", plan.price)
    }
    route("GET", "/payments/wechat/app/orders/{tradeNo}") { call ->
        val me = call.me()
        val order = store.orders.firstOrNull { it.orderNo == call.vars["tradeNo"] && it.userId == me.id }
            ?: throw ApiError(404, "订单不存在")
        JSONObject().put("tradeNo", order.orderNo).put("status", order.status).put("paid", false)
            .put("planId", order.planId ?: JSONObject.NULL).put("planName", order.planSnapshot)
    }
}
