/*
 * Stand-in for the backend's tasks, orders and the console's stats. Part of the stand-in server in
 * StubServer.kt.
 */
package stubserver

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

fun StubServer.taskRoutes() {
    seedTasksAndOrders()
    route("GET", "/admin/tasks") { call ->
        val me = management(call)
        call.paged(newest(store.tasks.filter { store.canSee(me, it) }).map { taskJson(it).put("username", store.users.firstOrNull { u -> u.id == it.userId }?.username ?: JSONObject.NULL)
            .put("skillName", it.schemeName ?: JSONObject.NULL).put("originalFilename", it.originalFilename).put("errorMsg", it.errorMsg ?: JSONObject.NULL) }, 30)
    }
    route("GET", "/images/history") { call ->
        val me = call.me()
        call.paged(newest(store.tasks.filter { it.userId == me.id }).map { taskJson(it).put("schemeName", it.schemeName ?: JSONObject.NULL)
            .put("originalFilenames", JSONArray(listOf(it.originalFilename))) }, 30)
    }
    // Like the real server's signed links, these open without a token (ApiClient.downloadBitmap sends none).
    route("GET", "/images/{id}/hd-urls") { call ->
        val task = store.task(call.me(), call.vars.getValue("id"))
        JSONArray(task.results.mapIndexed { index, bytes ->
            store.images["task-${task.id}-$index"] = bytes
            store.absolute("/files/task-${task.id}-$index", baseUrl)
        })
    }
    route("DELETE", "/admin/tasks/{id}") { call ->
        val me = call.me()
        val task = store.task(me, call.vars.getValue("id"))
        if (task.userId != me.id && "SUPER_ADMIN" !in me.roles) throw ApiError(403, "只能删除自己提交的任务")
        store.tasks.remove(task)
        null
    }
    route("GET", "/admin/orders") { call ->
        val me = call.me()
        val all = me.roles.any { it in MANAGEMENT }
        call.paged(store.orders.filter { all || it.userId == me.id }.sortedByDescending { it.createdAt }.map { store.orderJson(it) }, 30)
    }
    route("GET", "/admin/dashboard/stats") { call ->
        management(call)
        JSONObject().put("totalUsers", store.users.size).put("totalTenants", store.tenants.size)
            .put("totalTasks", store.tasks.size).put("totalPlans", store.plans.size)
    }
}

private val MANAGEMENT = setOf("SUPER_ADMIN", "OPERATIONS_ADMIN", "TENANT_ADMIN")

private fun management(call: Call) = call.me().also { if (it.roles.none { role -> role in MANAGEMENT }) throw ApiError(403, "无权访问") }

private fun newest(tasks: List<TaskRow>) = tasks.sortedByDescending { it.createdAt }

private fun StubServer.taskJson(task: TaskRow) = JSONObject()
    .put("id", task.id).put("taskNumber", task.taskNumber).put("userId", task.userId).put("status", task.status)
    .put("createdAt", task.createdAt).put("hdUnlocked", task.hdUnlocked)
    .put("resultUrls", JSONArray(task.results.indices.map { "$baseUrl/images/${task.id}/content?index=$it&preview=true" }))


private fun StubServer.seedTasksAndOrders() {
    fun ago(hours: Long) = LocalDateTime.now().minusHours(hours).withNano(0).toString()
    fun result(rgb: Int) = listOf(StubImages.png(640, 480, rgb))
    store.tasks += TaskRow("${store.newId()}", "T20261201001", 4, "极简黑框门禁", "front-door.jpg", "SUCCESS", null, result(0x2F3A45), createdAt = ago(3))
    store.tasks += TaskRow("${store.newId()}", "T20261201002", 4, "新中式铜门", "gate.jpg", "FAILED", "生成失败：照片中未识别到门洞", emptyList(), createdAt = ago(2))
    store.tasks += TaskRow("${store.newId()}", "T20261201003", 1, "欧式雕花门", "villa.jpg", "SUCCESS", null, result(0x6B4F9E), createdAt = ago(1))
    store.orders += OrderRow(store.newId(), "ORD20261201001", 4, "入门套餐 · 30 次 · ¥49.90", 49.9, "WECHAT", "PAID", planId = 2, createdAt = ago(5))
    store.orders += OrderRow(store.newId(), "ORD20261201002", 5, "免费体验 · 3 次 · ¥0.00", 0.0, "BONUS", "PAID", planId = 1, createdAt = ago(4))
}
