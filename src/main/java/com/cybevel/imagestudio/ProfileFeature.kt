/*
 * Builds the profile area of MainActivity: the profile home, logout, password change, tenant
 * upgrade and binding requests, the user's application list, avatar pick, capture and upload, and
 * role checks. Most actions pass their api calls to a runBusy block, then use ui to rebuild the
 * screen. Each screen starts with setBase(NAV_PROFILE) and adds its views to root. All of them
 * share currentUser, which the role checks read and which logout and password change reset
 * together with the tokens and the current selections. The avatar flow starts a picker or the
 * camera with request codes, and the results come back through MainActivity into
 * uploadSelectedAvatar or uploadCapturedAvatar.
 */
package com.cybevel.imagestudio

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.widget.ImageView
import java.io.File
import kotlin.math.max

/**
 * Fetches currentUser again each time before the home screen is drawn, so the home screen shows
 * the latest account data.
 */
fun MainActivity.loadProfile() = runBusy("加载个人中心中...") {
    currentUser = api.me()
    ui { showProfileHome() }
}

/**
 * These four screens only forward to their Compose versions.
 */
fun MainActivity.showProfileHome() = showProfileHomeCompose()

fun MainActivity.showProfileDetails() = showProfileDetailsCompose()

fun MainActivity.showSettings() = showSettingsCompose()

fun MainActivity.showAbout() = showAboutCompose()

/**
 * A fixed contact dialog whose only button closes it.
 */
fun MainActivity.showCustomerServiceDialog() {
    AlertDialog.Builder(this)
        .setTitle("示例智能线下客服")
        .setMessage("微信：example_service\n电话：13000000000\n\n时间：周一～周五\n09:00～12:00\n14:30～18:00")
        .setPositiveButton("我知道了", null)
        .show()
}

/**
 * Logout and a successful password change reset the same state: stored preferences, both tokens,
 * currentUser and the scheme and file selections. If a new piece of session state is added, clear
 * it in both places.
 */
fun MainActivity.logoutFromSettings() = runBusy("正在退出登录...") {
    try {
        api.logout()
    } catch (_: Exception) {
        // 服务端退出失败时仍清除本地登录状态
    }
    ui {
        prefs.edit().clear().apply()
        api.token = null
        api.refreshToken = null
        currentUser = null
        selectedScheme = null
        selectedSchemeImageUrl = null
        selectedFile = null
        showLogin()
    }
}

/**
 * currentUser is fetched only when it is missing, because isRegularUser reads its roles. The
 * upgrade status is asked for only for regular users. A failed request or a non-regular user
 * becomes "NONE".
 */
fun MainActivity.loadUserUpgrade() = runBusy("加载用户升级信息中...") {
    if (currentUser == null) currentUser = api.me()
    val status = if (isRegularUser()) {
        try {
            api.tenantUpgradeStatus()
        } catch (_: Exception) {
            "NONE"
        }
    } else "NONE"
    ui { showUserUpgrade(status) }
}

/**
 * The status string picks what is shown. PENDING and APPROVED show only a notice, REJECTED shows a
 * notice plus a reapply button, and any other value, including "NONE", shows the apply button. A
 * TENANT_ADMIN is not a regular user, so that role sees only the "my applications" button.
 */
fun MainActivity.showUserUpgrade(upgradeStatus: String = "NONE") {
    setBase(NAV_PROFILE)
    val user = currentUser
    root.addView(mobileBackAction("返回我的") { loadProfile() })
    root.addView(pageHeading("用户升级", "租户升级与绑定申请"))

    if (isRegularUser()) {
        when (upgradeStatus) {
            "PENDING" -> root.addView(noticeText("升级为租户的申请正在审核中", Color.rgb(185, 122, 20)))
            "REJECTED" -> {
                root.addView(noticeText("上次升级申请未通过，可重新提交", errorRed))
                root.addView(button("重新申请升级为租户", true) { showUpgradeForm() })
            }
            "APPROVED" -> root.addView(noticeText("升级租户申请已通过", greenDark))
            else -> root.addView(button("申请升级为租户", true) { showUpgradeForm() })
        }
        // Binding is offered only while the user has no tenantId.
        if (user?.tenantId == null) {
            root.addView(button("申请绑定租户", false) { showBindTenantForm() })
        }
    }

    if (user?.roles?.any { it == "TENANT_ADMIN" || it == "USER" } == true) {
        root.addView(button("我的申请", false) { loadMyApplications() })
    }
}

/**
 * The checks run in a fixed order, and only the first failure shows a toast and moves focus to its
 * field. The mismatch check runs before the same-as-old check, so the second one compares a
 * confirmed password.
 */
fun MainActivity.showChangePasswordForm() {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回设置") { showSettings() })
    root.addView(pageHeading("修改密码", "修改成功后需要重新登录"))

    val oldPasswordInput = input("请输入原密码").apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    val newPasswordInput = input("请输入8~20位新密码").apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // This filter and the one on the confirm field stop input at 20 characters. As a result,
        // the length check below in practice only catches short passwords.
        filters = arrayOf(InputFilter.LengthFilter(20))
    }
    val confirmPasswordInput = input("请再次输入新密码").apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(20))
    }
    root.addView(cardBox().apply {
        addView(label("原密码"))
        addView(passwordField(oldPasswordInput))
        addView(label("新密码"))
        addView(passwordField(newPasswordInput))
        addView(label("确认新密码"))
        addView(passwordField(confirmPasswordInput))
        addView(button("确认修改", true) {
            val oldPassword = oldPasswordInput.text.toString()
            val newPassword = newPasswordInput.text.toString()
            val confirmPassword = confirmPasswordInput.text.toString()
            when {
                oldPassword.isBlank() -> {
                    toast("请输入原密码")
                    oldPasswordInput.requestFocus()
                }
                // For example, a 7-character entry fails here. The old password field has no
                // length filter and is only checked for blank input.
                newPassword.length !in 8..20 -> {
                    toast("新密码长度必须为8~20位")
                    newPasswordInput.requestFocus()
                }
                newPassword != confirmPassword -> {
                    toast("两次输入的新密码不一致")
                    confirmPasswordInput.requestFocus()
                }
                oldPassword == newPassword -> {
                    toast("新密码不能与原密码相同")
                    newPasswordInput.requestFocus()
                }
                else -> runBusy("正在修改密码...") {
                    api.changePassword(oldPassword, newPassword)
                    ui {
                        prefs.edit().clear().apply()
                        api.token = null
                        api.refreshToken = null
                        currentUser = null
                        selectedScheme = null
                        selectedSchemeImageUrl = null
                        selectedFile = null
                        showLogin()
                        toast("密码修改成功，请使用新密码重新登录")
                    }
                }
            }
        })
        addView(button("取消", false) { showSettings() })
    })
}

fun MainActivity.showAvatarDialog() {
    // The title depends on whether avatarUrl is null or blank. CATEGORY_OPENABLE limits the picker
    // to documents that can be opened as a stream, which the uri-based upload path reads twice.
    AlertDialog.Builder(this)
        .setTitle(if (currentUser?.avatarUrl.isNullOrBlank()) "添加头像" else "更换头像")
        .setMessage("请选择一张照片作为头像，图片会自动裁剪为正方形。")
        .setPositiveButton("从相册选择") { _, _ ->
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
            }
            // The picked image comes back through onActivityResult as REQ_AVATAR.
            startActivityForResult(intent, REQ_AVATAR)
        }
        .setNeutralButton("拍照") { _, _ -> openAvatarCamera() }
        .setNegativeButton("取消", null)
        .show()
}

fun MainActivity.showCurrentAvatarPreview() {
    val avatarUrl = currentUser?.avatarUrl
    // A null or blank URL stops here before any download starts.
    if (avatarUrl.isNullOrBlank()) {
        toast("尚未设置头像，请先添加头像")
        return
    }
    runBusy("正在加载头像...") {
        val bitmap = api.downloadBitmap(avatarUrl)
        ui {
            val imageView = ImageView(this).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.BLACK)
                adjustViewBounds = true
                setPadding(dp(8), dp(8), dp(8), dp(8))
            }
            AlertDialog.Builder(this)
                .setTitle("当前头像")
                .setView(imageView)
                .setPositiveButton("关闭", null)
                .create()
                .apply {
                    // The downloaded bitmap is used only by this dialog, so it is recycled when
                    // the dialog closes. Opening the preview again downloads the avatar again.
                    setOnDismissListener { bitmap.recycle() }
                }
                .show()
        }
    }
}

fun MainActivity.openAvatarCamera() {
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        // The camera is not started here. The permission answer arrives as
        // REQ_AVATAR_CAMERA_PERMISSION.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_AVATAR_CAMERA_PERMISSION)
        return
    }
    // When permission is already granted, the camera starts at once.
    launchAvatarCamera()
}

fun MainActivity.launchAvatarCamera() {
    // No output URI is given, so the camera app returns only a small preview bitmap in the result
    // extras.
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // When no app can handle the capture intent, this returns early and shows a toast instead of
    // starting the activity.
    if (intent.resolveActivity(packageManager) == null) {
        toast("未找到可用的相机应用")
        return
    }
    // The captured image comes back as REQ_AVATAR_CAMERA.
    startActivityForResult(intent, REQ_AVATAR_CAMERA)
}

/**
 * The temporary file is deleted in finally, whether the upload or the user refresh succeeds or
 * fails. A failure leaves the block before ui, so no success screen or toast is shown. If the file
 * cannot be built, the exception comes before try and there is nothing to delete.
 */
fun MainActivity.uploadSelectedAvatar(uri: Uri) = runBusy("正在上传头像...") {
    val file = createAvatarUploadFile(uri)
    try {
        api.uploadAvatar(file)
        currentUser = api.me()
    } finally {
        file.delete()
    }
    ui {
        showProfileDetails()
        toast("头像更新成功")
    }
}

/**
 * The bitmap passed in is recycled while the file is built, so the caller must not use it
 * afterwards.
 */
fun MainActivity.uploadCapturedAvatar(bitmap: Bitmap) = runBusy("正在上传头像...") {
    val file = createAvatarUploadFile(bitmap)
    try {
        api.uploadAvatar(file)
        currentUser = api.me()
    } finally {
        file.delete()
    }
    ui {
        showProfileDetails()
        toast("头像更新成功")
    }
}

/**
 * The image is read twice. The first, bounds-only decode reads its size without allocating pixels,
 * and the second decodes it downsampled. The first stream is used up, so each pass opens a new
 * one.
 */
private fun MainActivity.createAvatarUploadFile(uri: Uri): File {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val boundsStream = contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取所选图片")
    boundsStream.use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
    }
    // An image that cannot be decoded leaves the sizes at zero or below, and this check turns that
    // into an error.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        throw IllegalStateException("所选图片格式无法解析")
    }
    var sampleSize = 1
    // The sample size doubles until the longer side, divided by it with integer division, is 2048
    // or less. For a 5000×3000 image: 5000, then 2500, then 1250, which gives 4 and a decode of
    // about 1250×750.
    while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 2048) sampleSize *= 2
    // A null stream or a null decode both end in the same exception.
    val source = contentResolver.openInputStream(uri)?.use { input ->
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        BitmapFactory.decodeStream(input, null, options)
    } ?: throw IllegalStateException("无法读取所选图片")
    return createAvatarUploadFile(source)
}

/**
 * Crops a centred square from the shorter side. For 1250×750, edge is 750, cropX is 250 and cropY
 * is 0. Squares wider than 1024 are scaled down to 1024, and the result is written to cacheDir as
 * a JPEG at quality 90.
 */
private fun MainActivity.createAvatarUploadFile(source: Bitmap): File {
    val edge = minOf(source.width, source.height)
    val cropX = (source.width - edge) / 2
    val cropY = (source.height - edge) / 2
    // When the crop covers the whole of an immutable source, createBitmap can return the source
    // itself. The identity checks below handle that case.
    val cropped = Bitmap.createBitmap(source, cropX, cropY, edge, edge)
    val scaled = if (edge > 1024) Bitmap.createScaledBitmap(cropped, 1024, 1024, true) else cropped
    val output = File(cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
    output.outputStream().use { stream ->
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
            throw IllegalStateException("头像处理失败")
        }
    }
    // The checks recycle each distinct bitmap once. The source is always recycled.
    if (scaled !== cropped) scaled.recycle()
    if (cropped !== source) cropped.recycle()
    source.recycle()
    return output
}

fun MainActivity.loadMyApplications() = runBusy("加载申请记录中...") {
    // The user's own application records come from the "/user/applications" path.
    val entries = api.adminEntries("/user/applications")
    ui { showMyApplications(entries) }
}

fun MainActivity.showUpgradeForm() {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回用户升级") { loadUserUpgrade() })
    root.addView(pageHeading("申请升级为租户", "提交后由管理员审核"))
    val companyInput = input("公司名称")
    val phoneInput = input("联系电话").apply { inputType = InputType.TYPE_CLASS_PHONE }
    val reasonInput = input("申请原因")

    root.addView(cardBox().apply {
        addView(label("公司名称"))
        addView(companyInput)
        addView(label("联系电话"))
        addView(phoneInput)
        addView(label("申请原因"))
        addView(reasonInput)
        addView(button("提交申请", true) {
            // Entries made only of whitespace count as blank. The reason field is optional.
            if (companyInput.text.isBlank() || phoneInput.text.isBlank()) {
                toast("请填写公司名称和联系电话")
                return@button
            }
            runBusy("提交申请中...") {
                api.applyTenantUpgrade(
                    companyInput.text.toString().trim(),
                    phoneInput.text.toString().trim(),
                    reasonInput.text.toString().trim()
                )
                ui {
                    toast("申请已提交，请等待审核")
                    // The screen switches straight to the PENDING state without asking the server
                    // again.
                    showUserUpgrade("PENDING")
                }
            }
        })
        addView(button("取消", false) { loadUserUpgrade() })
    })
}

fun MainActivity.showBindTenantForm() {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回用户升级") { loadUserUpgrade() })
    root.addView(pageHeading("申请绑定租户", "输入租户手机号，由后台审核"))
    val phoneInput = input("租户手机号").apply { inputType = InputType.TYPE_CLASS_PHONE }
    val reasonInput = input("申请说明（可选）")

    root.addView(cardBox().apply {
        addView(label("租户手机号"))
        addView(phoneInput)
        addView(label("申请说明"))
        addView(reasonInput)
        addView(button("提交申请", true) {
            val phone = phoneInput.text.toString().trim()
            // The number must have 11 digits: a 1, then a digit from 3 to 9, then nine more. A
            // 10-digit entry, or one that starts with "12", is rejected.
            if (!Regex("^1[3-9]\\d{9}$").matches(phone)) {
                toast("请输入正确的 11 位租户手机号")
                return@button
            }
            runBusy("提交申请中...") {
                api.applyBindTenant(phone, reasonInput.text.toString().trim())
                ui {
                    toast("绑定申请已提交，请等待审核")
                    // Unlike the upgrade form, this reloads the status from the server.
                    loadUserUpgrade()
                }
            }
        })
        addView(button("取消", false) { loadUserUpgrade() })
    })
}

fun MainActivity.showMyApplications(entries: List<AdminEntry>) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回用户升级") { loadUserUpgrade() })
    root.addView(pageHeading("我的申请", "升级租户与绑定租户申请记录"))
    if (entries.isEmpty()) {
        root.addView(emptyText("暂无申请记录"))
        return
    }
    // Each entry becomes one card. The subtitle and detail rows are added only when they are not
    // null.
    entries.forEach {
        root.addView(cardBox().apply {
            addView(title(it.title, 16))
            it.subtitle?.let { s -> addView(subtitle(s)) }
            it.detail?.let { d -> addView(metaText(d)) }
        })
    }
}

/**
 * Regular means neither a management user nor a guest. A user with no known role who is not a
 * guest still counts as regular.
 */
fun MainActivity.isRegularUser(): Boolean =
    !isManagementUser() && !isGuest()

fun MainActivity.isPlatformAdmin(): Boolean =
    currentUser?.roles.orEmpty().any {
        it == "SUPER_ADMIN" || it == "OPERATIONS_ADMIN"
    }

fun MainActivity.isManagementUser(): Boolean =
    currentUser?.roles.orEmpty().any {
        it == "SUPER_ADMIN" ||
            it == "OPERATIONS_ADMIN" ||
            it == "TENANT_ADMIN"
    }

fun MainActivity.isGuest(): Boolean {
    val roles = currentUser?.roles.orEmpty()
    // && binds tighter than ||, so the result is true when the user has no known role and userType
    // is "GUEST", or when the role list is empty. A null currentUser therefore counts as a guest,
    // while a user with the USER role and type "GUEST" does not.
    return roles.none {
        it == "SUPER_ADMIN" || it == "OPERATIONS_ADMIN" || it == "TENANT_ADMIN" || it == "USER"
    } && currentUser?.userType == "GUEST" || roles.isEmpty()
}

fun MainActivity.paymentLabel(value: String): String {
    // Unknown payment codes are returned unchanged.
    return when (value) {
        "WECHAT" -> "微信"
        "ADMIN_PLAN_PURCHASE" -> "套餐购买"
        "CASH" -> "现金"
        "BONUS" -> "历史赠送"
        "BALANCE" -> "余额购买套餐"
        "OFFLINE_PLAN" -> "线下购买套餐"
        else -> value
    }
}

fun MainActivity.formatDate(value: String?): String {
    // Keeps the first 16 characters and replaces 'T' with a space, so "YYYY-MM-DDThh:mm:ss"
    // becomes "YYYY-MM-DD hh:mm". Shorter strings are kept whole, and null becomes "-".
    return value?.take(16)?.replace('T', ' ') ?: "-"
}
