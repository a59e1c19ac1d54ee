/*
 * Stand-in for the backend's management paths (users, approvals, plans, roles, skills, tenants,
 * finance). Part of the stand-in server in StubServer.kt.
 */
package stubserver

import org.json.JSONArray
import org.json.JSONObject

private val PLATFORM = arrayOf("SUPER_ADMIN", "OPERATIONS_ADMIN")

/** The signed-in user when they hold one of [roles]; others are refused with 403. */
private fun Call.holding(vararg roles: String, message: String = "无权执行此操作"): UserRow =
    me().also { me -> if (me.roles.none { it in roles }) throw ApiError(403, message) }

fun StubServer.adminRoutes() {
    // A platform admin reaches every user; a tenant admin only the other users of its tenant.
    fun Call.managedUser(): UserRow {
        val me = holding(*PLATFORM, "TENANT_ADMIN", message = "无权访问用户管理")
        val user = store.user(id())
        if (me.roles.none { it in PLATFORM } && (user.tenantId != me.tenantId || user.id == me.id)) throw ApiError(403, "只能管理本租户用户")
        return user
    }
    fun Call.needs(code: String) { if (code !in store.permissionCodes(me())) throw ApiError(403, "缺少权限 $code") }
    fun planJson(plan: PlanRow): JSONObject {
        val skill = store.skills.firstOrNull { it.id == plan.skillId }
        return JSONObject().put("id", plan.id).put("planType", plan.planType).put("name", plan.name)
            .put("description", plan.description).put("maxUsage", plan.maxUsage).put("price", plan.price)
            .put("hdDownloadPrice", plan.hdDownloadPrice).put("isActive", plan.isActive).put("createdAt", plan.createdAt)
            .put("skill", skill?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("planCode", plan.planCode ?: JSONObject.NULL).put("registrationDefault", plan.registrationDefault)
    }
    fun permissionJson(p: PermissionRow) = JSONObject().put("id", p.id).put("code", p.code).put("name", p.name).put("module", p.module)
    // Buying from the balance: deducts the price, adds the plan's uses to what is left, records a paid order.
    fun buyPlan(user: UserRow, plan: PlanRow) {
        if (user.balance < plan.price) throw ApiError(400, "余额不足")
        user.balance -= plan.price
        user.planId = plan.id
        user.maxUsage += plan.maxUsage
        val id = store.newId()
        store.orders += OrderRow(id, "BAL${now().filter(Char::isDigit)}$id", user.id, plan.name, plan.price, "BALANCE", "PAID", plan.id)
    }
    fun savePlan(plan: PlanRow, body: JSONObject): PlanRow {
        plan.name = body.optString("name", plan.name); plan.description = body.optString("description", plan.description)
        plan.maxUsage = body.optInt("maxUsage", plan.maxUsage); plan.price = body.optDouble("price", plan.price)
        plan.isActive = body.optBoolean("isActive", plan.isActive)
        plan.skillId = if (body.isNull("skillId")) null else body.optLong("skillId")
        if (body.has("registrationDefault")) {
            // One registration gift at a time: a new gift plan replaces the current one.
            if (body.getBoolean("registrationDefault")) store.plans.forEach { it.registrationDefault = false }
            plan.registrationDefault = body.getBoolean("registrationDefault")
        }
        return plan
    }

    // An application waiting for review, so the approvals page has one.
    store.approvals += ApprovalRow(store.newId(), "TENANT_UPGRADE", 5,
        JSONObject().put("companyName", "李四门窗").put("contactPhone", "13900000002").put("reason", "开设门店，需要管理员工账号"))

    route("GET", "/admin/users") { call ->
        val me = call.holding(*PLATFORM, "TENANT_ADMIN", message = "无权访问用户管理")
        val keyword = call.q("keyword").orEmpty()
        call.paged(store.users
            .filter { me.roles.any { r -> r in PLATFORM } || (it.tenantId == me.tenantId && it.id != me.id) }
            .filter { u -> keyword.isBlank() || listOfNotNull(u.username, u.phone, u.displayName).any { keyword in it } }
            .map { store.userJson(it) })
    }
    route("POST", "/admin/users") { call ->
        call.holding(*PLATFORM, message = "无权新增用户")
        call.needs("USER:CREATE")
        val body = call.json()
        val phone = body.optString("phoneNumber")
        if (store.users.any { it.username == phone || it.phone == phone }) throw ApiError(400, "手机号已注册")
        val plan = store.plan(body.optLong("planId"))
        val user = UserRow(store.newId(), phone, phone, body.optString("password"), body.optString("displayName").ifBlank { null },
            mutableListOf("USER"), planId = plan.id, maxUsage = plan.maxUsage)
        store.users += user
        store.userJson(user)
    }
    route("PUT", "/admin/users/{id}") { call ->
        val user = call.managedUser()
        call.needs("USER:EDIT")
        user.displayName = call.json().optString("displayName").ifBlank { user.displayName }
        store.userJson(user)
    }
    route("PATCH", "/admin/users/{id}/toggle") { call ->
        val user = call.managedUser()
        call.needs("USER:EDIT")
        user.status = if (user.status == "ACTIVE") "DISABLED" else "ACTIVE"
        null
    }
    route("DELETE", "/admin/users/{id}") { call ->
        val me = call.holding("SUPER_ADMIN", message = "仅超级管理员可删除用户")
        val user = store.user(call.id())
        if (user.id == me.id) throw ApiError(400, "不能删除自己")
        store.users.remove(user)
        store.endSessions(user.id)
        null
    }
    route("PATCH", "/admin/users/{id}/roles") { call ->
        call.holding("SUPER_ADMIN", message = "仅超级管理员可分配角色")
        val user = store.user(call.id())
        val ids = JSONArray(String(call.body, Charsets.UTF_8)).let { a -> (0 until a.length()).map { a.getLong(it) } }
        user.roles.clear()
        user.roles += store.roles.filter { it.id in ids }.map { it.roleType }
        null
    }
    route("PATCH", "/admin/users/{id}/plan/{planId}") { call ->
        call.holding("SUPER_ADMIN", message = "仅超级管理员可分配套餐")
        val user = store.user(call.id())
        val plan = store.plan(call.id("planId"))
        // A paid plan is bought from the user's balance; a free one is simply assigned.
        if (plan.price > 0) buyPlan(user, plan) else user.planId = plan.id
        null
    }
    route("PUT", "/admin/users/{id}/tenant/{tenantId}") { call ->
        call.holding("SUPER_ADMIN", message = "仅超级管理员可绑定租户")
        val user = store.user(call.id())
        user.tenantId = store.tenant(call.id("tenantId"))?.id ?: throw ApiError(404, "租户不存在")
        user.tenantBoundAt = now()
        null
    }
    route("DELETE", "/admin/users/{id}/tenant") { call ->
        val user = call.managedUser()
        user.tenantId = null
        user.tenantBoundAt = null
        null
    }

    route("GET", "/admin/approvals") { call ->
        call.holding(*PLATFORM, message = "无权访问流程审批")
        call.paged(store.approvals.sortedByDescending { it.id }.map { store.approvalJson(it) })
    }
    route("POST", "/admin/approvals/{id}/{action}") { call ->
        call.holding(*PLATFORM, message = "无权审批")
        val approval = store.approvals.firstOrNull { it.id == call.id() } ?: throw ApiError(404, "申请不存在")
        if (approval.status != "PENDING") throw ApiError(400, "申请已处理")
        val applicant = store.user(approval.applicantId)
        when (call.vars["action"]) {
            "reject" -> approval.status = "REJECTED"
            "approve" -> {
                approval.status = "APPROVED"
                if (approval.type == "TENANT_UPGRADE") {
                    val tenant = TenantRow(store.newId(), approval.payload.optString("companyName"), approval.payload.optString("contactPhone"))
                    store.tenants += tenant
                    applicant.roles.clear()
                    applicant.roles += "TENANT_ADMIN"
                    applicant.tenantId = tenant.id
                } else applicant.tenantId = approval.payload.getLong("tenantId")
                applicant.tenantBoundAt = now()
            }
            else -> throw ApiError(404, "接口不存在")
        }
        null
    }

    route("GET", "/admin/plans") { call ->
        call.holding(*PLATFORM, message = "无权访问套餐管理")
        JSONArray(store.plans.map { planJson(it) })
    }
    route("POST", "/admin/plans") { call ->
        call.holding(*PLATFORM, message = "无套餐管理权限")
        val body = call.json()
        val plan = PlanRow(store.newId(), body.optString("planType", "FREE"), "", "", 0, 0.0)
        store.plans += plan
        planJson(savePlan(plan, body))
    }
    route("PUT", "/admin/plans/{id}") { call ->
        call.holding(*PLATFORM, message = "无套餐管理权限")
        planJson(savePlan(store.plan(call.id()), call.json()))
    }

    route("GET", "/admin/roles") { call ->
        call.holding("SUPER_ADMIN", message = "无权访问角色管理")
        JSONArray(store.roles.map { role ->
            JSONObject().put("id", role.id).put("name", role.name).put("description", role.description).put("roleType", role.roleType)
                .put("permissions", JSONArray(store.permissions.filter { it.id in role.permissionIds }.map { permissionJson(it) }))
        })
    }
    route("GET", "/admin/roles/permissions") { call ->
        call.holding("SUPER_ADMIN", message = "无权访问权限管理")
        JSONArray(store.permissions.map { permissionJson(it) })
    }
    route("PUT", "/admin/roles/{id}") { call ->
        call.holding("SUPER_ADMIN", message = "无权编辑角色")
        val role = store.roles.firstOrNull { it.id == call.id() } ?: throw ApiError(404, "角色不存在")
        val body = call.json()
        val ids = body.optJSONArray("permissionIds") ?: JSONArray()
        role.description = body.optString("description", role.description)
        role.permissionIds.clear()
        role.permissionIds += (0 until ids.length()).map { ids.getLong(it) }
        null
    }

    route("GET", "/admin/skills") { call ->
        call.holding(*PLATFORM, message = "无权访问技能管理")
        call.paged(store.skills.map {
            JSONObject().put("id", it.id).put("name", it.name).put("description", it.description).put("promptTemplate", it.promptTemplate)
                .put("coverUrl", it.coverUrl).put("isActive", it.isActive).put("createdAt", it.createdAt)
        })
    }
    route("PUT", "/admin/skills/{id}") { call ->
        call.holding("SUPER_ADMIN", message = "无权编辑技能")
        val skill = store.skills.firstOrNull { it.id == call.id() } ?: throw ApiError(404, "技能不存在")
        val body = call.json()
        skill.name = body.optString("name"); skill.description = body.optString("description")
        skill.promptTemplate = body.optString("promptTemplate"); skill.coverUrl = body.optString("coverUrl")
        skill.isActive = body.optBoolean("isActive")
        null
    }
    route("DELETE", "/admin/skills/{id}") { call ->
        call.holding("SUPER_ADMIN", message = "无权删除技能")
        val skill = store.skills.firstOrNull { it.id == call.id() } ?: throw ApiError(404, "技能不存在")
        if (store.plans.any { it.skillId == skill.id }) throw ApiError(400, "技能已绑定套餐，无法删除")
        store.skills.remove(skill)
        null
    }

    route("GET", "/admin/tenants") { call ->
        call.holding(*PLATFORM, message = "无权访问租户")
        call.paged(store.tenants.map { JSONObject().put("id", it.id).put("name", it.name).put("contactPhone", it.contactPhone ?: JSONObject.NULL) })
    }

    route("GET", "/admin/finance/overview") { call ->
        call.holding("SUPER_ADMIN", message = "无权访问财务数据")
        val paid = store.orders.filter { it.status == "PAID" || it.status == "SUCCESS" || it.status == "REFUNDED" }
        val refunded = store.orders.filter { it.status == "REFUNDED" }
        val income = paid.sumOf { it.amount }
        val refund = refunded.sumOf { it.amount }
        JSONObject().put("orderIncome", income).put("totalRefund", refund).put("netIncome", income - refund)
            .put("orderCount", paid.size).put("refundCount", refunded.size)
    }
    route("GET", "/admin/finance/orders") { call ->
        call.holding("SUPER_ADMIN", message = "无权访问财务数据")
        call.paged(store.orders.sortedByDescending { it.id }.map { store.orderJson(it) })
    }
    route("POST", "/admin/finance/purchase-plan") { call ->
        call.holding("SUPER_ADMIN", message = "无权访问财务数据")
        val body = call.json()
        buyPlan(store.user(body.getLong("userId")), store.plan(body.getLong("planId")))
        null
    }
}
