/*
 * Wraps a JSON REST backend in blocking HttpURLConnection calls and maps each endpoint to a Kotlin
 * method that returns typed records built with org.json. JSON requests and both kinds of upload go
 * through withSessionRetry. On a 401 it calls refreshSession, which replaces the tokens under a
 * lock, and then it repeats the request once. readResponse turns a non-2xx status, or a body whose
 * success field is false, into ApiException. token and refreshToken are shared mutable state:
 * login fills them, refreshSession replaces them and reports the new pair through
 * onTokensRefreshed. Because every call blocks until the response is read, callers must stay off
 * the Android main thread.
 */
package com.cybevel.imagestudio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is put verbatim in front of each path, so every path passed in must start with a slash
 * and carry any query string already encoded.
 */
class ApiClient(
    private val baseUrl: String = "https://studio.example/api"
) {
    /**
     * Monitor held by refreshSession. When several requests fail with the same stale token, the
     * first thread in refreshes. The others then see a changed token and return without refreshing
     * a second time.
     */
    private val refreshLock = Any()
    /**
     * Access token sent as a Bearer header. While it is null, requests go out with no
     * Authorization header. withSessionRetry reads it once before each attempt, so changing it
     * mid-request does not affect that attempt.
     */
    var token: String? = null
    /**
     * Stays null unless the login or refresh response carried a value. withSessionRetry will not
     * try a refresh while it is null or blank.
     */
    var refreshToken: String? = null

    /**
     * Invoked inside refreshSession's lock with (access, refresh), after both fields have been
     * updated, so a listener can persist the new pair. It runs on the thread of whichever request
     * triggered the refresh.
     */
    var onTokensRefreshed: ((String, String) -> Unit)? = null

    /**
     * Fetches a challenge whose captchaId must be passed back to login together with the code the
     * user reads from the image.
     */
    fun captcha(): Captcha {
        val response = requestJson("GET", "/auth/captcha")
        val data = response.getJSONObject("data")
        return Captcha(captchaId = data.getString("captchaId"), imageBase64 = data.getString("imageBase64"))
    }

    /**
     * Stores the new access token before returning, so every later call is authenticated. The
     * refreshToken field becomes null for a missing or blank value. The returned LoginResult
     * instead carries optString's result, which is an empty string in that case.
     */
    fun login(username: String, password: String, captchaId: String, captchaCode: String): LoginResult {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("captchaId", captchaId)
            .put("captchaCode", captchaCode)
        val data = requestJson("POST", "/auth/login", body).getJSONObject("data")
        token = data.getString("token")
        refreshToken = data.optString("refreshToken").takeIf { it.isNotBlank() }
        return LoginResult(data.getString("token"), data.optString("refreshToken"), parseUser(data.getJSONObject("user")))
    }

    /**
     * Sends no JSON body; the phone number travels in the query string, encoded by enc.
     * sendResetPasswordSms issues the same request with scene=reset.
     */
    fun sendRegistrationSms(phoneNumber: String) {
        requestJson(
            method = "POST",
            path = "/auth/sms/send?phoneNumber=${enc(phoneNumber)}&scene=register"
        )
    }

    fun sendResetPasswordSms(phoneNumber: String) {
        requestJson(
            method = "POST",
            path = "/auth/sms/send?phoneNumber=${enc(phoneNumber)}&scene=reset"
        )
    }

    fun resetPassword(phoneNumber: String, smsCode: String, newPassword: String) {
        val body = JSONObject()
            .put("phoneNumber", phoneNumber)
            .put("smsCode", smsCode)
            .put("newPassword", newPassword)
        requestJson("POST", "/auth/reset-password", body)
    }

    fun register(
        phoneNumber: String,
        smsCode: String,
        password: String,
        displayName: String?,
        agreementAccepted: Boolean
    ) {
        val body = JSONObject()
            .put("phoneNumber", phoneNumber)
            .put("smsCode", smsCode)
            .put("password", password)
            .put("agreementAccepted", agreementAccepted)
        // The displayName key is left out of the body entirely when it is null or blank, instead
        // of being sent as an empty value.
        if (!displayName.isNullOrBlank()) body.put("displayName", displayName)
        requestJson("POST", "/auth/register", body)
    }

    fun changePassword(currentPassword: String, newPassword: String) {
        requestJson(
            method = "POST",
            path = "/auth/change-password",
            body = JSONObject()
                .put("currentPassword", currentPassword)
                .put("newPassword", newPassword)
        )
    }

    /**
     * Only notifies the server. token and refreshToken keep their values, so the caller has to
     * clear them or later requests still carry the old Bearer header.
     */
    fun logout() {
        requestJson("POST", "/auth/logout")
    }

    fun me(): User = parseUser(requestJson("GET", "/user/me").getJSONObject("data"))

    /**
     * Returns the data field as text, which is an empty string when the response has no data.
     */
    fun uploadAvatar(file: File): String {
        return multipartFile("/user/avatar", "file", file).optString("data")
    }

    fun schemes(
        groupName: String? = null,
        brand: String? = null,
        keyword: String? = null
    ): List<Scheme> {
        // Blank filters are dropped before encoding. For example, brand = "A" with keyword = " "
        // produces /schemes?brand=A, and calling with no filters requests bare /schemes.
        val query = listOfNotNull(
            groupName?.takeIf { it.isNotBlank() }?.let { "groupName=${enc(it)}" },
            brand?.takeIf { it.isNotBlank() }?.let { "brand=${enc(it)}" },
            keyword?.takeIf { it.isNotBlank() }?.let { "keyword=${enc(it)}" }
        ).joinToString("&")
        val path = if (query.isBlank()) "/schemes" else "/schemes?$query"
        val data = requestJson("GET", path).getJSONArray("data")
        return data.toSchemeList()
    }

    fun schemeGroups(): List<String> {
        val data = requestJson("GET", "/schemes/groups").getJSONArray("data")
        return (0 until data.length()).map { data.getString(it) }
    }

    fun schemeBrands(): List<String> {
        val data = requestJson("GET", "/schemes/brands").getJSONArray("data")
        return (0 until data.length()).map { data.getString(it) }
    }

    fun adminSchemeGroups(): List<String> {
        val data = requestJson("GET", "/admin/schemes/groups").getJSONArray("data")
        // Unlike schemeGroups and schemeBrands, blank entries are dropped here rather than kept as
        // empty names.
        return (0 until data.length()).mapNotNull { data.optString(it).takeIf(String::isNotBlank) }
    }

    fun adminSchemeBrands(): List<String> {
        val data = requestJson("GET", "/admin/schemes/brands").getJSONArray("data")
        return (0 until data.length()).mapNotNull { data.optString(it).takeIf(String::isNotBlank) }
    }

    /**
     * The returned pair of URLs is what createScheme and updateScheme expect as a
     * SchemeUploadEntry.
     */
    fun uploadSchemeCover(file: File): SchemeUploadEntry {
        val data = multipartFile("/admin/upload/scheme-cover", "file", file).getJSONObject("data")
        return SchemeUploadEntry(
            displayUrl = data.getString("displayUrl"),
            hdUrl = data.getString("hdUrl")
        )
    }

    fun createScheme(
        name: String,
        description: String,
        groupName: String,
        brand: String,
        isPublic: Boolean,
        extraPrompt: String,
        sortOrder: Int,
        isActive: Boolean,
        ownerUserId: Long?,
        tenantId: Long?,
        coverImage: SchemeUploadEntry?,
        previewImages: List<SchemeUploadEntry>,
        privateImages: List<SchemeUploadEntry>
    ) {
        // Null owner and tenant ids are sent as JSON null so the keys are still present, and a
        // null cover becomes two empty strings. Each image list is split into two parallel arrays
        // in the same order: display URLs and HD URLs. Index i of previewUrls and of previewHdUrls
        // therefore describe the same image.
        val body = JSONObject()
            .put("name", name)
            .put("description", description)
            .put("groupName", groupName)
            .put("brand", brand)
            .put("isPublic", isPublic)
            .put("extraPrompt", extraPrompt)
            .put("sortOrder", sortOrder)
            .put("isActive", isActive)
            .put("ownerUserId", ownerUserId ?: JSONObject.NULL)
            .put("tenantId", tenantId ?: JSONObject.NULL)
            .put("coverUrl", coverImage?.displayUrl ?: "")
            .put("hdCoverUrl", coverImage?.hdUrl ?: "")
            .put("previewUrls", JSONArray(previewImages.map { it.displayUrl }))
            .put("previewHdUrls", JSONArray(previewImages.map { it.hdUrl }))
            .put("privateUrls", JSONArray(privateImages.map { it.displayUrl }))
            .put("privateHdUrls", JSONArray(privateImages.map { it.hdUrl }))
        requestJson("POST", "/admin/schemes", body)
    }

    /**
     * Finds one scheme by fetching a single page of up to 500 entries and filtering on the client.
     * The result is null when the id is not in that page or the page has no content array.
     */
    fun adminScheme(id: Long): Scheme? {
        val data = requestJson("GET", "/admin/schemes?page=0&size=500")
            .getJSONObject("data")
            .optJSONArray("content")
            ?: JSONArray()
        return data.toSchemeList().firstOrNull { it.id == id }
    }

    fun updateScheme(
        id: Long,
        name: String,
        description: String,
        groupName: String,
        brand: String,
        isPublic: Boolean,
        extraPrompt: String,
        sortOrder: Int,
        isActive: Boolean,
        coverImage: SchemeUploadEntry?,
        previewImages: List<SchemeUploadEntry>,
        privateImages: List<SchemeUploadEntry>
    ) {
        // Builds the same body as createScheme except for ownerUserId and tenantId, which this
        // request never sends.
        val body = JSONObject()
            .put("name", name)
            .put("description", description)
            .put("groupName", groupName)
            .put("brand", brand)
            .put("isPublic", isPublic)
            .put("extraPrompt", extraPrompt)
            .put("sortOrder", sortOrder)
            .put("isActive", isActive)
            .put("coverUrl", coverImage?.displayUrl ?: "")
            .put("hdCoverUrl", coverImage?.hdUrl ?: "")
            .put("previewUrls", JSONArray(previewImages.map { it.displayUrl }))
            .put("previewHdUrls", JSONArray(previewImages.map { it.hdUrl }))
            .put("privateUrls", JSONArray(privateImages.map { it.displayUrl }))
            .put("privateHdUrls", JSONArray(privateImages.map { it.hdUrl }))
        requestJson("PUT", "/admin/schemes/$id", body)
    }

    fun deleteScheme(id: Long) {
        requestJson("DELETE", "/admin/schemes/$id")
    }

    fun setSchemePinned(id: Long, pinned: Boolean) {
        // Boolean interpolation yields the literal true or false in the query.
        requestJson("PATCH", "/admin/schemes/$id/pin?pinned=$pinned")
    }

    /**
     * Parses one page of admin task records. total falls back to the number of parsed items when
     * the page has no totalElements.
     */
    fun tasks(page: Int = 0, size: Int = 30): PagedResult<TaskRecord> {
        val data = requestJson("GET", "/admin/tasks?page=$page&size=$size").getJSONObject("data")
        val array = data.optJSONArray("content") ?: JSONArray()
        val items = (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            // The raw array is kept so that resultCount counts every slot, while resultUrls keeps
            // only usable entries. Three slots with one null therefore give resultCount 3 but two
            // URLs.
            val urls = entry.optJSONArray("resultUrls")
            TaskRecord(
                id = entry.getString("id"),
                taskNumber = entry.optString("taskNumber", ""),
                userId = if (entry.isNull("userId")) null else entry.optLong("userId"),
                username = entry.optText("username"),
                skillName = entry.optText("skillName"),
                originalFilename = entry.optText("originalFilename"),
                status = entry.optString("status"),
                errorMsg = entry.optText("errorMsg"),
                createdAt = entry.optText("createdAt"),
                hdUnlocked = entry.optBoolean("hdUnlocked", false),
                resultUrls = urls.toNonNullStringList(),
                resultCount = urls?.length() ?: 0
            )
        }
        val total = data.optInt("totalElements", items.size)
        return PagedResult(items, total)
    }

    fun deleteTask(id: String) {
        requestJson("DELETE", "/admin/tasks/$id")
    }

    /**
     * Same page shape as tasks, with these differences. resultCount is the size of the filtered
     * list. username and errorMsg are always null. skillName falls back to schemeName. The file
     * name is the first of originalFilenames, with blank text and the literal null rejected.
     */
    fun imageHistory(page: Int = 0, size: Int = 30): PagedResult<TaskRecord> {
        val data = requestJson("GET", "/images/history?page=$page&size=$size").getJSONObject("data")
        val array = data.optJSONArray("content") ?: JSONArray()
        val items = (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            val urls = entry.optJSONArray("resultUrls").toNonNullStringList()
            TaskRecord(
                id = entry.getString("id"),
                taskNumber = entry.optString("taskNumber", ""),
                userId = if (entry.isNull("userId")) null else entry.optLong("userId"),
                username = null,
                skillName = entry.optText("skillName") ?: entry.optText("schemeName"),
                originalFilename = entry.optJSONArray("originalFilenames")
                    ?.optString(0)
                    ?.takeIf { it.isNotBlank() && it != "null" },
                status = entry.optString("status"),
                errorMsg = null,
                createdAt = entry.optText("createdAt"),
                hdUnlocked = entry.optBoolean("hdUnlocked", false),
                resultUrls = urls,
                resultCount = urls.size
            )
        }
        val total = data.optInt("totalElements", items.size)
        return PagedResult(items, total)
    }

    fun taskHdUrls(taskId: String): List<String> {
        val response = requestJson("GET", "/images/$taskId/hd-urls")
        // A missing data array yields an empty list instead of an exception.
        return response.optJSONArray("data").toStringList()
    }

    fun downloadHdUrl(taskId: String, imageIndex: Int): String {
        val data = requestJson("POST", "/images/$taskId/download?index=$imageIndex")
            .getJSONObject("data")
        return data.getString("url")
    }

    /**
     * The response is an image, not JSON, so it is wrapped in withSessionRetry directly. A 401
     * here still triggers the same refresh and single retry.
     */
    fun taskImageBitmap(taskId: String, imageIndex: Int, preview: Boolean): Bitmap {
        return withSessionRetry { accessToken ->
            taskImageBitmapOnce(taskId, imageIndex, preview, accessToken)
        }
    }

    private fun taskImageBitmapOnce(
        taskId: String,
        imageIndex: Int,
        preview: Boolean,
        accessToken: String?
    ): Bitmap {
        val path = "/images/$taskId/content?index=$imageIndex&preview=$preview"
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20000
            readTimeout = 60000
            setRequestProperty("Accept", "image/jpeg")
            if (accessToken != null) setRequestProperty("Authorization", "Bearer $accessToken")
        }
        try {
            val status = conn.responseCode
            // The error body is read as plain text and used verbatim as the message, so a JSON
            // error body appears unparsed. An empty body falls back to a message that includes the
            // status.
            if (status !in 200..299) {
                val errorText = conn.errorStream?.use { it.bufferedReader().readText() }
                val message = if (errorText.isNullOrBlank()) "图片加载失败（HTTP $status）" else errorText
                throw ApiException(message, status)
            }
            // decodeStream returns null for bytes it cannot decode. That case becomes an
            // ApiException built without a status code.
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
                ?: throw ApiException("图片格式无法解析")
        } finally {
            // Runs after the body has been consumed or the error thrown, so the connection is
            // released on both paths.
            conn.disconnect()
        }
    }

    fun orders(page: Int = 0, size: Int = 30): PagedResult<OrderRecord> {
        val data = requestJson("GET", "/admin/orders?page=$page&size=$size").getJSONObject("data")
        val array = data.optJSONArray("content") ?: JSONArray()
        val items = (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            // optDouble without a default yields NaN when amount is missing. A missing
            // planSnapshot is replaced by fixed display text.
            OrderRecord(
                id = entry.getLong("id"),
                orderNo = entry.optString("orderNo"),
                username = entry.optText("username"),
                phoneNumber = entry.optText("phoneNumber"),
                planSnapshot = entry.optText("planSnapshot") ?: "历史订单未记录套餐快照",
                amount = entry.optDouble("amount"),
                paymentMethod = entry.optString("paymentMethod"),
                status = entry.optString("status"),
                createdAt = entry.optText("createdAt")
            )
        }
        val total = data.optInt("totalElements", items.size)
        return PagedResult(items, total)
    }

    fun users(page: Int = 0, size: Int = 50): PagedResult<User> {
        val data = requestJson("GET", "/admin/users?page=$page&size=$size").getJSONObject("data")
        val array = data.optJSONArray("content") ?: JSONArray()
        val items = (0 until array.length()).map { index ->
            parseUser(array.getJSONObject(index))
        }
        val total = data.optInt("totalElements", items.size)
        return PagedResult(items, total)
    }

    // 服务端关键字搜索
    fun searchUsers(keyword: String, page: Int = 0, size: Int = 20): PagedResult<User> {
        val path = "/admin/users?keyword=${enc(keyword)}&page=$page&size=$size"
        val data = requestJson("GET", path).getJSONObject("data")
        val array = data.optJSONArray("content") ?: JSONArray()
        val items = (0 until array.length()).map { index ->
            parseUser(array.getJSONObject(index))
        }
        val total = data.optInt("totalElements", items.size)
        return PagedResult(items, total)
    }

    fun financeOverview(): List<AdminEntry> = adminEntries("/admin/finance/overview")

    fun adminPurchasePlan(userId: Long, planId: Long) {
        requestJson("POST", "/admin/finance/purchase-plan", JSONObject().put("userId", userId).put("planId", planId))
    }

    // App 微信支付
    fun purchasableWechatPlans(): List<PlanRecord> {
        // Each plan goes through parsePlanRecord, the same parser used for the admin plan list.
        val data = requestJson("GET", "/payments/wechat/plans").getJSONArray("data")
        return (0 until data.length()).map { parsePlanRecord(data.getJSONObject(it)) }
    }

    /**
     * Every payment parameter except planName and amount is read with getString or getLong. A
     * missing one throws JSONException, not ApiException. The values are passed by position, so
     * their order has to match WechatAppPayOrder's parameters.
     */
    fun createWechatPlanOrder(planId: Long): WechatAppPayOrder {
        val data = requestJson("POST", "/payments/wechat/app/orders", JSONObject().put("planId", planId)).getJSONObject("data")
        return WechatAppPayOrder(
            data.getString("tradeNo"),
            data.getString("appId"),
            data.getString("partnerId"),
            data.getString("prepayId"),
            data.getString("packageValue"),
            data.getString("nonceStr"),
            data.getString("timestamp"),
            data.getString("sign"),
            data.getLong("planId"),
            data.optString("planName"),
            data.optDouble("amount", 0.0)
        )
    }

    /**
     * A planId of zero or less, including a missing key where optLong returns 0, becomes null. A
     * blank planName also becomes null.
     */
    fun wechatPayStatus(tradeNo: String): WechatPayStatus {
        val data = requestJson("GET", "/payments/wechat/app/orders/${enc(tradeNo)}").getJSONObject("data")
        return WechatPayStatus(
            data.getString("tradeNo"),
            data.optString("status"),
            data.optBoolean("paid", false),
            if (data.optLong("planId") > 0) data.optLong("planId") else null,
            data.optString("planName").takeIf(String::isNotBlank)
        )
    }

    fun skills(page: Int = 0, size: Int = 50): PagedResult<SkillRecord> {
        val data = requestJson("GET", "/admin/skills?page=$page&size=$size").getJSONObject("data")
        val array = data.optJSONArray("content") ?: JSONArray()
        val items = (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            SkillRecord(
                id = entry.getLong("id"),
                name = entry.optString("name"),
                description = entry.optText("description"),
                promptTemplate = entry.optString("promptTemplate"),
                coverUrl = entry.optText("coverUrl"),
                isActive = entry.optBoolean("isActive", false),
                createdAt = entry.optText("createdAt")
            )
        }
        val total = data.optInt("totalElements", items.size)
        return PagedResult(items, total)
    }

    /**
     * Only skill.id is read from the record; every field sent comes from the other arguments.
     */
    fun updateSkill(skill: SkillRecord, name: String, description: String, prompt: String, coverUrl: String, isActive: Boolean) {
        requestJson(
            "PUT",
            "/admin/skills/${skill.id}",
            JSONObject()
                .put("name", name)
                .put("description", description)
                .put("promptTemplate", prompt)
                .put("coverUrl", coverUrl)
                .put("isActive", isActive)
        )
    }

    fun deleteSkill(id: Long) {
        requestJson("DELETE", "/admin/skills/$id")
    }

    fun createUser(phone: String, password: String, displayName: String?, planId: Long): User {
        val body = createUserPayload(phone, password, displayName, planId)
        // Returns the user parsed from the server response, not an object built from the
        // arguments.
        return parseUser(requestJson("POST", "/admin/users", body).getJSONObject("data"))
    }

    fun updateUser(id: Long, displayName: String): User {
        val body = JSONObject().put("displayName", displayName)
        return parseUser(requestJson("PUT", "/admin/users/$id", body).getJSONObject("data"))
    }

    fun toggleUser(id: Long) {
        requestJson("PATCH", "/admin/users/$id/toggle")
    }

    fun deleteUser(id: Long) {
        requestJson("DELETE", "/admin/users/$id")
    }

    fun roles(): List<RoleOption> {
        val data = requestJson("GET", "/admin/roles").getJSONArray("data")
        return (0 until data.length()).map { index ->
            val entry = data.getJSONObject(index)
            RoleOption(entry.getLong("id"), entry.optString("name"), entry.optString("roleType"))
        }
    }

    /**
     * Queries the same endpoint as roles but keeps description and the nested permission list. A
     * role without a permissions array gets an empty list.
     */
    fun roleRecords(): List<RoleRecord> {
        val data = requestJson("GET", "/admin/roles").getJSONArray("data")
        return (0 until data.length()).map { index ->
            val entry = data.getJSONObject(index)
            val permissions = entry.optJSONArray("permissions") ?: JSONArray()
            RoleRecord(
                id = entry.getLong("id"),
                name = entry.optString("name"),
                description = entry.optText("description"),
                roleType = entry.optString("roleType"),
                permissions = (0 until permissions.length()).map { permissionIndex ->
                    parsePermission(permissions.getJSONObject(permissionIndex))
                }
            )
        }
    }

    fun permissions(): List<PermissionRecord> {
        val data = requestJson("GET", "/admin/roles/permissions").getJSONArray("data")
        return (0 until data.length()).map { index ->
            parsePermission(data.getJSONObject(index))
        }
    }

    /**
     * name and roleType are copied unchanged from the existing record. Only description and
     * permissionIds come from the caller.
     */
    fun updateRole(role: RoleRecord, description: String, permissionIds: List<Long>) {
        requestJson(
            method = "PUT",
            path = "/admin/roles/${role.id}",
            body = JSONObject()
                .put("name", role.name)
                .put("description", description)
                .put("roleType", role.roleType)
                .put("permissionIds", JSONArray(permissionIds))
        )
    }

    fun plans(): List<PlanOption> {
        val data = requestJson("GET", "/admin/plans").getJSONArray("data")
        return (0 until data.length()).map { index ->
            val entry = data.getJSONObject(index)
            PlanOption(entry.getLong("id"), entry.optString("name"), entry.optString("planType"))
        }
    }

    // 返回完整的 PlanRecord 列表
    fun planRecords(): List<PlanRecord> {
        val data = requestJson("GET", "/admin/plans").getJSONArray("data")
        return (0 until data.length()).map { i -> parsePlanRecord(data.getJSONObject(i)) }
    }

    // 创建套餐
    fun createPlan(
        planType: String,
        name: String,
        description: String,
        maxUsage: Int,
        price: Double,
        isActive: Boolean,
        skillId: Long?,
        registrationDefault: Boolean
    ): PlanRecord {
        val body = createPlanPayload(planType, name, description, maxUsage, price, isActive, skillId, registrationDefault)
        val data = requestJson("POST", "/admin/plans", body).getJSONObject("data")
        return parsePlanRecord(data)
    }

    // 更新套餐
    fun updatePlan(
        plan: PlanRecord,
        name: String,
        description: String,
        maxUsage: Int,
        price: Double,
        hdDownloadPrice: Double,
        isActive: Boolean,
        skillId: Long?,
        registrationDefault: Boolean? = null
    ) {
        val body = planPayload(name, description, maxUsage, price, isActive, skillId, registrationDefault)
        requestJson("PUT", "/admin/plans/${plan.id}", body)
    }

    /**
     * Reads only the first page, so tenants beyond size are not returned.
     */
    fun tenants(size: Int = 200): List<TenantOption> {
        val response = requestJson("GET", "/admin/tenants?page=0&size=$size")
        val data = response.getJSONObject("data").optJSONArray("content") ?: JSONArray()
        return (0 until data.length()).map { index ->
            val entry = data.getJSONObject(index)
            TenantOption(entry.getLong("id"), entry.optString("name"))
        }
    }

    fun assignRoles(userId: Long, roleIds: List<Long>) {
        // The body is a bare JSON array rather than an object. requestJson writes any body through
        // its toString, so this serializes as JSON.
        requestJson("PATCH", "/admin/users/$userId/roles", JSONArray(roleIds))
    }

    fun assignPlan(userId: Long, planId: Long) {
        requestJson("PATCH", "/admin/users/$userId/plan/$planId")
    }

    fun bindTenant(userId: Long, tenantId: Long) {
        requestJson("PUT", "/admin/users/$userId/tenant/$tenantId")
    }

    fun unbindTenant(userId: Long) {
        requestJson("DELETE", "/admin/users/$userId/tenant")
    }

    // 查询当前用户租户升级申请状态，无数据时返回 NONE
    fun tenantUpgradeStatus(): String {
        val response = requestJson("GET", "/user/apply-tenant-upgrade/status")
        // optText treats a missing, JSON null, blank or literal null data value alike, so all of
        // them map to NONE.
        return response.optText("data") ?: "NONE"
    }

    // 提交租户升级申请
    fun applyTenantUpgrade(companyName: String, contactPhone: String, reason: String) {
        requestJson(
            method = "POST",
            path = "/user/apply-tenant-upgrade",
            body = JSONObject()
                .put("companyName", companyName)
                .put("contactPhone", contactPhone)
                .put("reason", reason)
        )
    }

    // 提交绑定租户申请
    fun applyBindTenant(tenantKeyword: String, reason: String) {
        requestJson(
            method = "POST",
            path = "/user/apply-bind-tenant",
            body = JSONObject()
                .put("tenantKeyword", tenantKeyword)
                .put("reason", reason)
        )
    }

    // 审批操作
    fun reviewApproval(id: Long, approve: Boolean) {
        val action = if (approve) "approve" else "reject"
        // Sends an empty JSON object, so the POST always carries a body.
        requestJson("POST", "/admin/approvals/$id/$action", JSONObject())
    }

    // 财务订单分页列表
    fun financeOrders(page: Int): PagedResult<AdminEntry> {
        // Page size is fixed at 20. Unlike the other paged calls, total falls back to 0 rather
        // than to the item count when totalElements is missing.
        val data = requestJson("GET", "/admin/finance/orders?page=$page&size=20").getJSONObject("data")
        return PagedResult(parseAdminEntries(data), data.optInt("totalElements"))
    }

    /**
     * The finance filter is switched on only when the path is exactly the overview path. The same
     * statistics shape fetched from any other path shows all of its keys.
     */
    fun adminEntries(path: String): List<AdminEntry> {
        val response = requestJson("GET", path)
        return parseAdminEntries(response.opt("data"), path == "/admin/finance/overview")
    }

    private fun parseAdminEntries(data: Any?, finance: Boolean = false): List<AdminEntry> {
        // A JSON object with no content array is treated as a flat statistics map. Each key
        // becomes one entry whose title is its label, or the raw key if it has none, and whose
        // subtitle is the value as text. With finance set, only the five order and refund keys are
        // kept.
        if (data is JSONObject && data.optJSONArray("content") == null) {
            val labels = mapOf(
                "orderIncome" to "订单收入",
                "totalRecharge" to "历史充值",
                "totalConsume" to "累计消费",
                "totalRefund" to "累计退款",
                "netIncome" to "净订单收入",
                "orderCount" to "订单数",
                "refundCount" to "退款数",
                "totalUsers" to "用户数",
                "totalTenants" to "租户数",
                "totalTasks" to "任务数",
                "totalPlans" to "套餐数"
            )
            return data.keys().asSequence()
                .filter { !finance || it in setOf("orderIncome", "totalRefund", "netIncome", "orderCount", "refundCount") }
                .map { key ->
                    AdminEntry(
                        title = labels[key] ?: key,
                        subtitle = data.opt(key)?.toString(),
                        detail = null
                    )
                }.toList()
        }
        // Otherwise it is a list, taken from a bare array or from a page's content. Null or any
        // other type yields an empty array, and so no entries.
        val array = when (data) {
            is JSONArray -> data
            is JSONObject -> data.optJSONArray("content") ?: JSONArray()
            else -> JSONArray()
        }
        return (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            AdminEntry(
                title = entry.firstText("orderNo", "name", "displayName", "username", "typeLabel", "code") ?: "#${entry.optLong("id")}",
                subtitle = entry.firstText("description", "phoneNumber", "applicantUsername", "planName", "groupName", "module", "status"),
                detail = listOfNotNull(
                    if (entry.has("orderNo")) entry.optText("username") else null,
                    entry.optText("roleType"),
                    entry.optText("tenantName"),
                    if (entry.has("amount")) "金额 ¥${entry.optString("amount")}" else null,
                    if (entry.has("planSnapshot")) "套餐快照：${entry.optString("planSnapshot")}" else null,
                    if (entry.has("refundAmount")) "退款 ¥${entry.optString("refundAmount", "0")}" else null,
                    entry.optText("paymentMethod")?.let { method ->
                        when (method) {
                            "BALANCE" -> "历史余额购买"
                            "WECHAT_VIRTUAL" -> "微信小程序支付"
                            "WECHAT_APP" -> "微信 App 支付"
                            else -> method
                        }
                    },
                    entry.optText("createdAt")?.take(16)?.replace('T', ' ')
                ).joinToString(" · ").takeIf { it.isNotBlank() },
                id = if (entry.has("id") && !entry.isNull("id")) entry.optLong("id") else null,
                status = entry.optText("status")
            )
        }
    }

    fun processImage(file: File, schemeId: Long?, schemeImageUrl: String?): ImageResult {
        // The query always asks for at most one image. schemeId and schemeImageUrl are appended
        // only when present, and the URL is encoded so its own & and = characters do not split the
        // query.
        val query = buildString {
            append("/images/process?maxImages=1")
            if (schemeId != null) append("&schemeId=$schemeId")
            if (!schemeImageUrl.isNullOrBlank()) append("&schemeImageUrl=${enc(schemeImageUrl)}")
        }
        // The file goes in a part named images and is declared as image/jpeg whatever its
        // extension. A missing id in the response becomes an empty string.
        val data = multipart(query, file).getJSONObject("data")
        return ImageResult(
            data.optText("id").orEmpty(),
            data.optString("taskNumber", ""),
            data.optString("schemeName").takeIf { it.isNotBlank() },
            data.optJSONArray("resultUrls").toStringList(),
            data.optString("status"),
            data.optBoolean("hdUnlocked", false)
        )
    }

    /**
     * Fetches an absolute URL outside withSessionRetry and without an Authorization header, so it
     * needs no session. Redirects are followed. Any final non-2xx status raises ApiException with
     * that status.
     */
    fun downloadBitmap(url: String): Bitmap {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 60000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ImageStudio/1.0")
        }
        try {
            val status = conn.responseCode
            if (status !in 200..299) throw ApiException("图片加载失败（HTTP $status）", status)
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
                ?: throw ApiException("图片格式无法解析")
        } finally {
            conn.disconnect()
        }
    }

    private fun requestJson(method: String, path: String, body: Any? = null): JSONObject {
        return withSessionRetry { accessToken ->
            requestJsonOnce(method, path, body, accessToken)
        }
    }

    /**
     * Content-Type is set even when there is no body. The body is written through its toString, so
     * JSONObject and JSONArray both arrive as JSON text. accessToken defaults to token, but
     * refreshSession passes null so the refresh request carries no expired Bearer header.
     */
    private fun requestJsonOnce(
        method: String,
        path: String,
        body: Any? = null,
        accessToken: String? = token
    ): JSONObject {
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000
            readTimeout = 60000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (accessToken != null) setRequestProperty("Authorization", "Bearer $accessToken")
            doInput = true
        }
        try {
            if (body != null) {
                // Output is enabled only when there is something to write, so body-less calls
                // never open the request stream.
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
            return readResponse(conn)
        } finally {
            // Runs after readResponse has read the whole body, and also when writing or reading
            // throws.
            conn.disconnect()
        }
    }

    // 401 且持有 refresh token 时，刷新会话后重试一次
    private fun <T> withSessionRetry(request: (String?) -> T): T {
        // The token is captured before the first attempt and handed to refreshSession, which
        // compares it with the current token to see whether another thread already refreshed. The
        // retry uses whatever token is current after the refresh. If the retry fails, even with
        // another 401, the error propagates with no further refresh. Errors other than
        // ApiException, such as IOException or JSONException, pass straight through.
        val requestedToken = token
        return try {
            request(requestedToken)
        } catch (error: ApiException) {
            // A 401 from a request sent without a token, such as a failed login, is rethrown
            // unchanged. So is a 401 when no refresh token exists.
            val expiredSession = error.statusCode == 401 && !requestedToken.isNullOrBlank() && !refreshToken.isNullOrBlank()
            if (!expiredSession) throw error
            refreshSession(requestedToken)
            request(token)
        }
    }

    private fun refreshSession(failedAccessToken: String?) {
        synchronized(refreshLock) {
            // 其他请求已刷新出新 token 时无需再次刷新
            if (!token.isNullOrBlank() && token != failedAccessToken) return
            // Throws a 401 ApiException if the refresh token has become blank since
            // withSessionRetry checked it.
            val currentRefreshToken = refreshToken?.takeIf { it.isNotBlank() }
                ?: throw ApiException("登录凭证已失效", 401)
            // Calls requestJsonOnce rather than requestJson, so a 401 from the refresh endpoint
            // surfaces as ApiException instead of recursing into another refresh. Both token
            // fields stay unchanged in that case.
            val data = requestJsonOnce(
                method = "POST",
                path = "/auth/refresh",
                body = JSONObject().put("refreshToken", currentRefreshToken),
                accessToken = null
            ).getJSONObject("data")
            val newAccessToken = data.getString("token")
            // Both values are read before either field is assigned. A response missing
            // refreshToken throws JSONException and leaves the old pair in place.
            val newRefreshToken = data.getString("refreshToken")
            token = newAccessToken
            refreshToken = newRefreshToken
            onTokensRefreshed?.invoke(newAccessToken, newRefreshToken)
        }
    }

    private fun multipart(path: String, file: File): JSONObject {
        return withSessionRetry { accessToken ->
            multipartOnce(path, file, accessToken)
        }
    }

    /**
     * Builds a one-part multipart/form-data body by hand. The read timeout is longer than for JSON
     * calls because the server processes the image before answering. No streaming mode is set, so
     * HttpURLConnection buffers the whole body in memory before sending it.
     */
    private fun multipartOnce(path: String, file: File, accessToken: String?): JSONObject {
        // The random UUID makes the boundary very unlikely to appear inside the file bytes, which
        // would cut the part short.
        val boundary = "----FormBoundary${UUID.randomUUID()}"
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 180000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (accessToken != null) setRequestProperty("Authorization", "Bearer $accessToken")
            doInput = true
            doOutput = true
        }
        try {
            conn.outputStream.use { raw ->
                fun write(value: String) = raw.write(value.toByteArray(Charsets.UTF_8))
                write("--$boundary\r\n")
                write("Content-Disposition: form-data; name=\"images\"; filename=\"${file.name}\"\r\n")
                write("Content-Type: image/jpeg\r\n\r\n")
                file.inputStream().use { it.copyTo(raw) }
                // The closing delimiter needs the trailing two dashes. CRLF separates the file
                // bytes from it, so the file content itself is left unchanged.
                write("\r\n--$boundary--\r\n")
            }
            return readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    private fun multipartFile(path: String, fieldName: String, file: File): JSONObject {
        return withSessionRetry { accessToken ->
            multipartFileOnce(path, fieldName, file, accessToken)
        }
    }

    /**
     * Uses the same framing as multipartOnce, but the field name comes from the caller and the
     * MIME type from the extension in any case. avatar.PNG is sent as image/png, while photo.webp
     * or a file with no extension is sent as image/jpeg.
     */
    private fun multipartFileOnce(
        path: String,
        fieldName: String,
        file: File,
        accessToken: String?
    ): JSONObject {
        val boundary = "----FormBoundary${UUID.randomUUID()}"
        val mimeType = if (file.extension.lowercase() == "png") "image/png" else "image/jpeg"
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 30000
            readTimeout = 120000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (accessToken != null) setRequestProperty("Authorization", "Bearer $accessToken")
            doInput = true
            doOutput = true
        }
        try {
            conn.outputStream.use { raw ->
                fun write(value: String) = raw.write(value.toByteArray(Charsets.UTF_8))
                write("--$boundary\r\n")
                write("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${file.name}\"\r\n")
                write("Content-Type: $mimeType\r\n\r\n")
                file.inputStream().use { it.copyTo(raw) }
                write("\r\n--$boundary--\r\n")
            }
            return readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Reads inputStream on 2xx and errorStream otherwise. A missing or blank body becomes an empty
     * object. A body that is not JSON makes the JSONObject constructor throw JSONException rather
     * than ApiException.
     */
    private fun readResponse(conn: HttpURLConnection): JSONObject {
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        // A missing success field counts as true, so only an explicit false fails a 2xx reply. For
        // example, 200 with success false and message x throws ApiException(x, 200). Because that
        // status is not 401, withSessionRetry does not refresh.
        if (status !in 200..299 || !json.optBoolean("success", true)) {
            throw ApiException(json.optString("message", "请求失败"), status)
        }
        return json
    }

    /**
     * skillId is null when the skill object is missing or its id is zero or less. price and
     * hdDownloadPrice default to 0.0 rather than NaN.
     */
    private fun parsePlanRecord(obj: JSONObject): PlanRecord {
        val skill = obj.optJSONObject("skill")
        return PlanRecord(
            id = obj.getLong("id"),
            planType = obj.optString("planType"),
            name = obj.optString("name"),
            description = obj.optText("description"),
            maxUsage = obj.optInt("maxUsage"),
            price = obj.optDouble("price", 0.0),
            hdDownloadPrice = obj.optDouble("hdDownloadPrice", 0.0),
            isActive = obj.optBoolean("isActive", false),
            createdAt = obj.optText("createdAt"),
            skillId = skill?.optLong("id")?.takeIf { it > 0 },
            skillName = skill?.optText("name"),
            planCode = obj.optText("planCode"),
            registrationDefault = obj.optBoolean("registrationDefault", false)
        )
    }

    /**
     * Numeric fields are guarded with has and isNull, so a missing or null value becomes null
     * instead of optInt's or optDouble's default. Callers can therefore tell unknown from zero.
     * registrationGift is built only when the response holds an object under that key.
     */
    private fun parseUser(obj: JSONObject): User {
        return User(
            id = obj.getLong("id"),
            username = obj.optString("username"),
            displayName = obj.optString("displayName").takeIf { it.isNotBlank() },
            balance = if (obj.has("balance") && !obj.isNull("balance")) obj.optDouble("balance") else null,
            remainingQuota = if (obj.has("remainingQuota") && !obj.isNull("remainingQuota")) obj.optInt("remainingQuota") else null,
            roles = obj.optJSONArray("roles").toStringList(),
            userType = obj.optText("userType"),
            phoneNumber = obj.optText("phoneNumber"),
            status = obj.optText("status"),
            tenantId = if (obj.has("tenantId") && !obj.isNull("tenantId")) obj.optLong("tenantId") else null,
            tenantName = obj.optText("tenantName"),
            planName = obj.optText("planName"),
            maxUsage = if (obj.has("maxUsage") && !obj.isNull("maxUsage")) obj.optInt("maxUsage") else null,
            usedCount = if (obj.has("usedCount") && !obj.isNull("usedCount")) obj.optInt("usedCount") else null,
            planType = obj.optText("planType"),
            permissions = obj.optJSONArray("permissions").toStringList(),
            avatarUrl = obj.optText("avatarUrl"),
            lastLoginAt = obj.optText("lastLoginAt"),
            tenantBoundAt = obj.optText("tenantBoundAt"),
            createdAt = obj.optText("createdAt"),
            planId = if (obj.has("planId") && !obj.isNull("planId")) obj.optLong("planId") else null,
            registrationGift = obj.optJSONObject("registrationGift")?.let { gift ->
                RegistrationGift(
                    planName = gift.optString("planName"),
                    quota = gift.optInt("quota"),
                    grantedAt = gift.optString("grantedAt")
                )
            }
        )
    }

    private fun parsePermission(obj: JSONObject): PermissionRecord {
        return PermissionRecord(
            id = obj.getLong("id"),
            code = obj.optString("code"),
            name = obj.optString("name"),
            description = obj.optText("description"),
            module = obj.optText("module")
        )
    }
    /**
     * A null array becomes an empty list. Every entry is read with getString and none is filtered,
     * unlike toNonNullStringList.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { getString(it) }
    }

    /**
     * Drops blank entries and the literal text null. The size of the result can therefore be
     * smaller than the array's length.
     */
    private fun JSONArray?.toNonNullStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull {
            optString(it).takeIf { value -> value.isNotBlank() && value != "null" }
        }
    }

    /**
     * isActive defaults to true when missing, while isPublic and isPinned default to false.
     * Optional strings collapse blank text to null. Id fields use has and isNull so that a missing
     * id is not read as 0.
     */
    private fun JSONArray.toSchemeList(): List<Scheme> {
        return (0 until length()).map { index ->
            val entry = getJSONObject(index)
            Scheme(
                id = entry.getLong("id"),
                name = entry.optString("name"),
                description = entry.optString("description").takeIf { it.isNotBlank() },
                groupName = entry.optString("groupName").takeIf { it.isNotBlank() },
                brand = entry.optString("brand").takeIf { it.isNotBlank() },
                coverUrl = entry.optString("coverUrl").takeIf { it.isNotBlank() },
                hdCoverUrl = entry.optString("hdCoverUrl").takeIf { it.isNotBlank() },
                previewUrls = entry.optJSONArray("previewUrls").toStringList(),
                previewHdUrls = entry.optJSONArray("previewHdUrls").toStringList(),
                isPublic = entry.optBoolean("isPublic", false),
                tenantId = if (entry.has("tenantId") && !entry.isNull("tenantId")) entry.optLong("tenantId") else null,
                ownerUserId = if (entry.has("ownerUserId") && !entry.isNull("ownerUserId")) entry.optLong("ownerUserId") else null,
                extraPrompt = entry.optText("extraPrompt"),
                isActive = entry.optBoolean("isActive", true),
                sortOrder = entry.optInt("sortOrder", 0),
                isPinned = entry.optBoolean("isPinned", false),
                pinnedAt = entry.optText("pinnedAt"),
                usageCount = entry.optLong("usageCount", 0),
                privateUrls = entry.optJSONArray("privateUrls").toStringList(),
                privateHdUrls = entry.optJSONArray("privateHdUrls").toStringList()
            )
        }
    }
    /**
     * Returns null for a missing key, JSON null, blank text or the literal string null. Any other
     * value comes back as text, so a numeric amount of 5 yields "5".
     */
    private fun JSONObject.optText(key: String): String? {
        val value = optString(key)
        return if (!has(key) || isNull(key) || value.isBlank() || value == "null") null else value
    }

    /**
     * Keys are tried in the order given, and the first one with usable text wins.
     */
    private fun JSONObject.firstText(vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { optText(it) }
    }

    /**
     * Applies form encoding in UTF-8, so a space becomes + and & becomes %26.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}
