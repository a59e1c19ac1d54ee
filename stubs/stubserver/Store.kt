/*
 * Stand-in for the backend's database: the in-memory data of the stand-in server (StubServer.kt),
 * with its seed data, its tokens and codes, and the JSON shapes ApiClient reads. Not the real
 * server's store.
 */
package stubserver

import java.time.LocalDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class UserRow(
    val id: Long, var username: String, var phone: String?, var password: String, var displayName: String?,
    val roles: MutableList<String>, var status: String = "ACTIVE", var tenantId: Long? = null, var planId: Long? = null,
    var balance: Double = 0.0, var maxUsage: Int = 0, var usedCount: Int = 0, var avatarUrl: String? = null,
    var tenantBoundAt: String? = null, var lastLoginAt: String? = null, var gift: JSONObject? = null,
    val createdAt: String = now(),
)

class RoleRow(val id: Long, val name: String, var description: String, val roleType: String, val permissionIds: MutableList<Long>)

class PermissionRow(val id: Long, val code: String, val name: String, val module: String)

class PlanRow(
    val id: Long, var planType: String, var name: String, var description: String, var maxUsage: Int, var price: Double,
    var isActive: Boolean = true, var skillId: Long? = null, var registrationDefault: Boolean = false,
    var hdDownloadPrice: Double = 0.0, val planCode: String? = null, val createdAt: String = now(),
)

class TenantRow(val id: Long, val name: String, val contactPhone: String?)

class SkillRow(val id: Long, var name: String, var description: String, var promptTemplate: String, var coverUrl: String, var isActive: Boolean = true, val createdAt: String = now())

class SchemeRow(
    val id: Long, var name: String, var description: String, var groupName: String, var brand: String,
    var coverUrl: String, var hdCoverUrl: String, var previewUrls: List<String>, var previewHdUrls: List<String>,
    var privateUrls: List<String> = emptyList(), var privateHdUrls: List<String> = emptyList(),
    var isPublic: Boolean = true, var tenantId: Long? = null, var ownerUserId: Long? = null, var extraPrompt: String = "",
    var isActive: Boolean = true, var sortOrder: Int = 0, var isPinned: Boolean = false, var pinnedAt: String? = null,
    var usageCount: Long = 0,
)

class TaskRow(
    val id: String, val taskNumber: String, val userId: Long, val schemeName: String?, val originalFilename: String,
    var status: String, val errorMsg: String?, val results: List<ByteArray>, var hdUnlocked: Boolean = false,
    val createdAt: String = now(),
)

class OrderRow(
    val id: Long, val orderNo: String, val userId: Long, val planSnapshot: String, val amount: Double,
    val paymentMethod: String, var status: String, val planId: Long? = null, val createdAt: String = now(),
)

class ApprovalRow(
    val id: Long, val type: String, val applicantId: Long, val payload: JSONObject, var status: String = "PENDING",
    val createdAt: String = now(),
)

fun now(): String = LocalDateTime.now().withNano(0).toString()

class Store(private val tokenLifetimeSeconds: Long) {
    private var nextId = 1000L
    fun newId() = ++nextId

    val permissions = listOf(
        "USER:VIEW" to "查看用户", "USER:CREATE" to "新增用户", "USER:EDIT" to "编辑用户", "USER:DELETE" to "删除用户",
        "SCHEME:CREATE" to "新增方案", "SCHEME:EDIT" to "编辑方案", "SCHEME:DELETE" to "删除方案",
        "ROLE:EDIT" to "编辑角色", "PLAN:EDIT" to "编辑套餐", "SKILL:EDIT" to "编辑技能", "SKILL:DELETE" to "删除技能",
        "TENANT:EDIT" to "管理租户", "FINANCE:VIEW" to "查看财务", "ORDER:CREATE" to "创建订单", "ORDER:EDIT" to "编辑订单",
        "IMAGE:PROCESS" to "生成图片",
    ).mapIndexed { index, (code, name) -> PermissionRow(index + 1L, code, name, code.substringBefore(":")) }

    private fun ids(vararg codes: String) = permissions.filter { it.code in codes }.map { it.id }.toMutableList()

    val roles = mutableListOf(
        RoleRow(1, "超级管理员", "平台全部权限", "SUPER_ADMIN", permissions.map { it.id }.toMutableList()),
        RoleRow(2, "运营管理员", "平台运营", "OPERATIONS_ADMIN", ids("USER:VIEW", "USER:CREATE", "USER:EDIT", "SCHEME:CREATE", "SCHEME:EDIT", "PLAN:EDIT", "IMAGE:PROCESS")),
        RoleRow(3, "租户管理员", "管理本租户用户与方案", "TENANT_ADMIN", ids("USER:VIEW", "USER:EDIT", "SCHEME:CREATE", "SCHEME:EDIT", "SCHEME:DELETE", "IMAGE:PROCESS")),
        RoleRow(4, "普通用户", "生成与下载图片", "USER", ids("IMAGE:PROCESS")),
    )

    val tenants = mutableListOf(TenantRow(1, "示例门业", "13800000003"))

    val skills = mutableListOf(SkillRow(1, "门禁实景合成", "把门禁方案合成到实景照片", "将参考门禁方案合成到照片中的门洞位置", ""))

    val plans = mutableListOf(
        PlanRow(1, "FREE", "免费体验", "注册赠送体验次数", 3, 0.0, registrationDefault = true, planCode = "FREE"),
        PlanRow(2, "STARTER", "入门套餐", "30 次智能生成", 30, 49.9, skillId = 1, planCode = "STARTER"),
        PlanRow(3, "ADVANCED", "进阶套餐", "100 次智能生成", 100, 129.0, skillId = 1, planCode = "ADVANCED"),
    )

    val users = mutableListOf(
        UserRow(1, "admin", "13800000001", "Admin@123", "超级管理员", mutableListOf("SUPER_ADMIN"), planId = 3, maxUsage = 100),
        UserRow(2, "operator", "13800000002", "Operator@123", "运营小王", mutableListOf("OPERATIONS_ADMIN"), planId = 3, maxUsage = 100),
        UserRow(3, "tenant", "13800000003", "Tenant@123", "示例门业管理员", mutableListOf("TENANT_ADMIN"), tenantId = 1, planId = 3, maxUsage = 100, tenantBoundAt = now()),
        UserRow(4, "13900000001", "13900000001", "User@1234", "张三", mutableListOf("USER"), planId = 2, balance = 200.0, maxUsage = 30, usedCount = 2),
        UserRow(5, "13900000002", "13900000002", "User@1234", "李四", mutableListOf("USER"), planId = 1, maxUsage = 3, usedCount = 3, tenantId = 1, tenantBoundAt = now()),
    )

    /** Seed and uploaded images by id, served at /files/{id}. */
    val images = mutableMapOf<String, ByteArray>()

    val schemes = mutableListOf<SchemeRow>()
    val tasks = mutableListOf<TaskRow>()
    val orders = mutableListOf<OrderRow>()
    val approvals = mutableListOf<ApprovalRow>()

    /** Captcha id to code, and phone plus scene to SMS code; the log is the only way to read them. */
    val captchas = mutableMapOf<String, String>()
    val smsCodes = mutableMapOf<String, String>()

    private class Session(val userId: Long, val expiresAt: Long)
    private val accessTokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Long>()

    init {
        listOf(
            Triple("简约系列", "安居", "极简黑框门禁"), Triple("简约系列", "安居", "银灰对开门"),
            Triple("中式系列", "御门", "新中式铜门"), Triple("欧式系列", "御门", "欧式雕花门"),
        ).forEachIndexed { index, (group, brand, name) ->
            val color = SEED_COLORS[index]
            val cover = addImage(StubImages.png(320, 240, color))
            val preview = (0..1).map { addImage(StubImages.png(480, 360, StubImages.shade(color, it))) }
            schemes += SchemeRow(
                index + 1L, name, "$name，适合住宅与写字楼入口", group, brand, cover, cover, preview, preview,
                sortOrder = index, usageCount = 10L - index,
            )
        }
    }

    fun addImage(bytes: ByteArray): String {
        val id = UUID.randomUUID().toString().replace("-", "")
        images[id] = bytes
        return "/files/$id"
    }

    fun issueTokens(user: UserRow): JSONObject {
        val token = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[token] = Session(user.id, System.currentTimeMillis() + tokenLifetimeSeconds * 1000)
        refreshTokens[refresh] = user.id
        return JSONObject().put("token", token).put("refreshToken", refresh)
    }

    fun userForToken(token: String): UserRow? = synchronized(this) {
        val session = accessTokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: return null
        users.firstOrNull { it.id == session.userId && it.status == "ACTIVE" }
    }

    fun useRefreshToken(refresh: String): UserRow? = refreshTokens.remove(refresh)?.let { id -> users.firstOrNull { it.id == id } }

    fun endSessions(userId: Long) {
        accessTokens.values.removeAll { it.userId == userId }
        refreshTokens.values.removeAll { it == userId }
    }

    fun user(id: Long) = users.firstOrNull { it.id == id } ?: throw ApiError(404, "用户不存在")
    fun plan(id: Long) = plans.firstOrNull { it.id == id } ?: throw ApiError(404, "套餐不存在")
    fun tenant(id: Long?) = tenants.firstOrNull { it.id == id }

    fun permissionCodes(user: UserRow): List<String> {
        val ids = roles.filter { it.roleType in user.roles }.flatMap { it.permissionIds }.toSet()
        return permissions.filter { it.id in ids }.map { it.code }
    }

    fun userJson(user: UserRow): JSONObject {
        val plan = plans.firstOrNull { it.id == user.planId }
        return JSONObject()
            .put("id", user.id).put("username", user.username).put("displayName", user.displayName)
            .put("phoneNumber", user.phone ?: JSONObject.NULL).put("balance", user.balance)
            .put("remainingQuota", (user.maxUsage - user.usedCount).coerceAtLeast(0))
            .put("maxUsage", user.maxUsage).put("usedCount", user.usedCount)
            .put("roles", JSONArray(user.roles)).put("permissions", JSONArray(permissionCodes(user)))
            .put("userType", if (user.roles.isEmpty()) "GUEST" else if (user.tenantId != null) "TENANT" else "PERSONAL")
            .put("status", user.status).put("tenantId", user.tenantId ?: JSONObject.NULL)
            .put("tenantName", tenant(user.tenantId)?.name ?: JSONObject.NULL)
            .put("planId", plan?.id ?: JSONObject.NULL).put("planName", plan?.name ?: JSONObject.NULL)
            .put("planType", plan?.planType ?: JSONObject.NULL).put("avatarUrl", user.avatarUrl ?: JSONObject.NULL)
            .put("lastLoginAt", user.lastLoginAt ?: JSONObject.NULL).put("tenantBoundAt", user.tenantBoundAt ?: JSONObject.NULL)
            .put("createdAt", user.createdAt).put("registrationGift", user.gift ?: JSONObject.NULL)
    }

    fun schemeJson(scheme: SchemeRow, baseUrl: String): JSONObject = JSONObject()
        .put("id", scheme.id).put("name", scheme.name).put("description", scheme.description)
        .put("groupName", scheme.groupName).put("brand", scheme.brand)
        .put("coverUrl", absolute(scheme.coverUrl, baseUrl)).put("hdCoverUrl", absolute(scheme.hdCoverUrl, baseUrl))
        .put("previewUrls", JSONArray(scheme.previewUrls.map { absolute(it, baseUrl) }))
        .put("previewHdUrls", JSONArray(scheme.previewHdUrls.map { absolute(it, baseUrl) }))
        .put("privateUrls", JSONArray(scheme.privateUrls.map { absolute(it, baseUrl) }))
        .put("privateHdUrls", JSONArray(scheme.privateHdUrls.map { absolute(it, baseUrl) }))
        .put("isPublic", scheme.isPublic).put("tenantId", scheme.tenantId ?: JSONObject.NULL)
        .put("ownerUserId", scheme.ownerUserId ?: JSONObject.NULL).put("extraPrompt", scheme.extraPrompt)
        .put("isActive", scheme.isActive).put("sortOrder", scheme.sortOrder).put("isPinned", scheme.isPinned)
        .put("pinnedAt", scheme.pinnedAt ?: JSONObject.NULL).put("usageCount", scheme.usageCount)

    /** Approvals as the admin lists and "my applications" read them (typeLabel, applicant, reason). */
    fun approvalJson(approval: ApprovalRow): JSONObject = JSONObject()
        .put("id", approval.id).put("status", approval.status).put("createdAt", approval.createdAt)
        .put("typeLabel", if (approval.type == "TENANT_UPGRADE") "升级租户" else "绑定租户")
        .put("applicantUsername", users.firstOrNull { it.id == approval.applicantId }?.username ?: JSONObject.NULL)
        .put("description", approval.payload.optString("reason"))

    fun orderJson(order: OrderRow): JSONObject {
        val buyer = users.firstOrNull { it.id == order.userId }
        return JSONObject()
            .put("id", order.id).put("orderNo", order.orderNo).put("username", buyer?.username ?: JSONObject.NULL)
            .put("phoneNumber", buyer?.phone ?: JSONObject.NULL).put("planSnapshot", order.planSnapshot)
            .put("amount", order.amount).put("paymentMethod", order.paymentMethod).put("status", order.status)
            .put("createdAt", order.createdAt)
    }

    /** The task owner and platform admins may see a task; a tenant admin, its tenant's tasks. */
    fun canSee(user: UserRow, task: TaskRow): Boolean = task.userId == user.id ||
        user.roles.any { it == "SUPER_ADMIN" || it == "OPERATIONS_ADMIN" } ||
        ("TENANT_ADMIN" in user.roles && user.tenantId != null && users.firstOrNull { it.id == task.userId }?.tenantId == user.tenantId)

    fun task(user: UserRow, id: String): TaskRow =
        tasks.firstOrNull { it.id == id && canSee(user, it) } ?: throw ApiError(404, "任务不存在")

    /** Stored image paths are relative to the server; the app downloads them as full URLs. */
    fun absolute(path: String, baseUrl: String) = if (path.startsWith("/files/")) baseUrl + path else path

    private companion object {
        val SEED_COLORS = listOf(0x2F3A45, 0x9AA5AE, 0x8C5A2B, 0x6B4F9E)
    }
}
