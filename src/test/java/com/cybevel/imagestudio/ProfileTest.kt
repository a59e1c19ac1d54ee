/*
 * Exercises the 我的 page and its sub-pages: the header, details with avatar upload, settings,
 * password change, tenant upgrade and binding, plan purchase and the WeChat pay-result check. It
 * drives Compose nodes, classic views and AlertDialogs, then verifies state in server.store. field
 * finds EditTexts by hint, and dialogTitled reads the latest AlertDialog only if its title
 * matches. Dialog.textView searches a dialog's view tree. signOutBy runs an action and waits for a
 * cleared token plus the sign-in page. signIn bypasses the UI with a fresh ApiClient, so
 * credentials can be checked against the server after the app has signed out.
 */
package com.cybevel.imagestudio

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.tencent.mm.opensdk.modelbase.BaseResp
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubImages

// A tall screen keeps every lazy row composed, so a missing row is really missing.
@Config(qualifiers = "w360dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTestSupport() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * substring = true counts a node whose text only contains the given text, such as a line that
     * has several parts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        settle(100)
    }

    /** Signs in and opens 我的 from the bottom bar. */
    private fun openProfile(user: String = "13900000001", password: String = "User@1234"): MainActivity {
        val activity = launch(user, password)
        activity.click("我的")
        waitUntil { shows("设置") }
        return activity
    }

    /**
     * first throws if no EditText has this hint, which fails the test at the point where a field
     * is missing.
     */
    private fun MainActivity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }

    private fun toasted(text: String) = ShadowToast.showedToast(text)

    /**
     * Returns null when no dialog was shown or when the latest one has another title, so waitUntil
     * can poll it.
     */
    private fun dialogTitled(title: String): AlertDialog? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == title }

    private fun Dialog.textView(text: String): TextView {
        // Depth-first search: a TextView whose text equals the given text is returned; otherwise
        // each child of a ViewGroup is searched in order, and any other view yields null.
        fun walk(view: View): TextView? = (view as? TextView)?.takeIf { it.text.toString() == text }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
        // A missing text throws AssertionError, so calling this alone works as an existence check,
        // as the WeChat payment dialog step does.
        return walk(window!!.decorView) ?: throw AssertionError("no $text in dialog")
    }

    private fun signOutBy(activity: MainActivity, action: () -> Unit) {
        action()
        // Both must hold: the API client has dropped its token and the sign-in page is showing.
        waitUntil { activity.api.token == null && activity.hasText("欢迎登录") }
    }

    private fun signIn(password: String) = ApiClient(server.baseUrl).run {
        val captcha = captcha()
        // The captcha answer is read from the store under the id just issued. A failed login
        // surfaces as ApiException, as changedPasswordSignsOutAndTheOldOneFails expects.
        login("13900000001", password, captcha.captchaId, server.store.captchas.getValue(captcha.captchaId))
    }

    @Test
    fun myPageShowsHeaderGiftAndRowsAndOpensCustomerService() {
        // The gift is set on the stored user before the page opens, so the header must show the
        // gift line alongside the plan and quota.
        server.store.users.first { it.username == "13900000001" }.gift =
            JSONObject().put("planName", "免费体验").put("quota", 3).put("grantedAt", "2026-12-01T10:00:00")
        openProfile()
        listOf("张三", "入门套餐 · 剩余 28 次", "首次注册赠送 3 次免费体验", "个人资料", "购买套餐", "用户升级", "客服", "设置")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // A plain user has no 管理 row; managementRowOnlyForManagementUsers shows it for the tenant.
        compose.onNodeWithText("管理").assertDoesNotExist()
        tap("客服")
        assertNotNull(dialogTitled("示例智能线下客服"))
    }

    @Test
    fun managementRowOnlyForManagementUsers() {
        openProfile("tenant", "Tenant@123")
        compose.onNodeWithText("管理").assertExists()
    }

    @Test
    fun detailsUploadAvatarFromGalleryAndPreviewIt() {
        val activity = openProfile()
        tap("个人资料")
        waitUntil { shows("手机号") }
        compose.onNodeWithText("¥200.00").assertExists()
        tap("添加头像")
        // Pressing the dialog's positive button must start the picker request checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code tells the activity result apart from other picks.
        assertEquals(REQ_AVATAR, started.requestCode)
        // A 300 by 200 PNG file is returned as the gallery's answer.
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(StubImages.png(300, 200, 0x336699)) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil { toasted("头像更新成功") }
        val stored = server.store.users.first { it.username == "13900000001" }.avatarUrl
        assertNotNull(stored)
        // The app's current user must carry the same avatar URL the server stored.
        assertEquals(stored, activity.currentUser?.avatarUrl)
        // After the upload, the button reads 更换头像 and an image described as 头像 exists; tapping
        // that image opens the 当前头像 dialog.
        waitUntil { shows("更换头像") && compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("头像").performClick()
        waitUntil { dialogTitled("当前头像") != null }
    }

    @Test
    fun settingsRowsOpenAboutAndPolicyAndLogOut() {
        val activity = openProfile()
        tap("设置")
        tap("关于")
        compose.onNodeWithText("版本 1.0").assertExists()
        tap("‹ 返回设置")
        tap("用户服务协议与隐私政策")
        // The policy opens as an overlay held in policyOverlay, and back closes it, leaving the
        // null checked next.
        assertNotNull(activity.policyOverlay)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertNull(activity.policyOverlay)
        // The token is captured before signing out, so afterwards the test can check that the
        // server no longer resolves it.
        val token = activity.api.token!!
        signOutBy(activity) { compose.onNodeWithText("退出登录").performClick() }
        assertNull(activity.prefs.getString("token", null))
        assertNull(server.store.userForToken(token))
    }

    @Test
    fun changedPasswordSignsOutAndTheOldOneFails() {
        val activity = openProfile()
        tap("设置")
        tap("修改密码")
        activity.field("请输入原密码").setText("User@1234")
        activity.field("请输入8~20位新密码").setText("NewPass@123")
        activity.field("请再次输入新密码").setText("NewPass@123")
        signOutBy(activity) { activity.click("确认修改") }
        assertNull(activity.prefs.getString("token", null))
        // The old password must now fail with the server's message, carried by ApiException; the
        // new one must sign in without throwing.
        assertEquals("用户名或密码错误", assertThrows(ApiException::class.java) { signIn("User@1234") }.message)
        signIn("NewPass@123")
    }

    @Test
    fun passwordChecksReportTheFirstFault() {
        val activity = openProfile()
        tap("设置")
        tap("修改密码")
        // One fault per case, checked in the order the app tests them. The fields are overwritten
        // each time, and each toast is awaited before the next submission.
        listOf(
            Triple("", "NewPass@123", "NewPass@123") to "请输入原密码",
            Triple("User@1234", "short", "short") to "新密码长度必须为8~20位",
            Triple("User@1234", "NewPass@123", "NewPass@124") to "两次输入的新密码不一致",
            Triple("User@1234", "User@1234", "User@1234") to "新密码不能与原密码相同",
            Triple("Wrong@1234", "NewPass@123", "NewPass@123") to "原密码错误",
        ).forEach { (values, message) ->
            activity.field("请输入原密码").setText(values.first)
            activity.field("请输入8~20位新密码").setText(values.second)
            activity.field("请再次输入新密码").setText(values.third)
            activity.click("确认修改")
            waitUntil { toasted(message) }
        }
        // None of the rejected attempts may change the stored password.
        assertEquals("User@1234", server.store.users.first { it.username == "13900000001" }.password)
    }

    @Test
    fun upgradeApplicationShowsPendingThenTheReviewedStatus() {
        val activity = openProfile()
        tap("用户升级")
        waitUntil { activity.hasText("申请绑定租户") }
        activity.click("申请升级为租户")
        activity.field("公司名称").setText("示例装饰")
        activity.field("联系电话").setText("13700000000")
        activity.field("申请原因").setText("开门店")
        activity.click("提交申请")
        // Submitting must store one TENANT_UPGRADE approval that carries the company name, and the
        // page must show it as pending.
        waitUntil { activity.hasText("升级为租户的申请正在审核中") }
        val application = server.store.approvals.single { it.applicantId == 4L }
        assertEquals("TENANT_UPGRADE", application.type)
        assertEquals("示例装饰", application.payload.getString("companyName"))
        // The review is simulated by setting the status in the store; the page shows it only after
        // being reopened.
        application.status = "APPROVED"
        activity.click("‹ 返回我的")
        waitUntil { shows("用户升级") }
        tap("用户升级")
        waitUntil { activity.hasText("升级租户申请已通过") }
        activity.click("我的申请")
        // The application list must show the type label and the reason that was entered.
        waitUntil { activity.hasText("升级租户") && activity.hasText("开门店") }
    }

    @Test
    fun bindApplicationChecksThePhoneAndFindsTheTenant() {
        val activity = openProfile()
        tap("用户升级")
        waitUntil { activity.hasText("申请绑定租户") }
        activity.click("申请绑定租户")
        // Three numbers in turn: one the app rejects as malformed, a well-formed one that matches
        // no tenant, and a tenant's number that succeeds.
        listOf(
            "12800000003" to "请输入正确的 11 位租户手机号",
            "13800000009" to "未找到该租户，请核对租户手机号",
            "13800000003" to "绑定申请已提交，请等待审核",
        ).forEach { (phone, message) ->
            activity.field("租户手机号").setText(phone)
            activity.click("提交申请")
            waitUntil { toasted(message) }
        }
        val application = server.store.approvals.single { it.applicantId == 4L }
        assertEquals("BIND_TENANT", application.type)
        // Only the successful number creates an approval, a BIND_TENANT request for tenant 1.
        assertEquals(1L, application.payload.getLong("tenantId"))
    }

    @Test
    fun buyingAPlanGoesFromThePlanListToTheWechatQr() {
        // The order count is taken first, so the test can show that the QR step adds no order.
        val orders = server.store.orders.size
        openProfile()
        tap("购买套餐")
        waitUntil { dialogTitled("选择套餐") != null }
        (dialogTitled("选择套餐")!!.textView("入门套餐").parent.parent as View).performClick()
        val confirm = dialogTitled("确认微信支付")!!
        // The confirmation message must quote the plan's price.
        assertTrue(shadowOf(confirm).message.contains("¥49.90"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { dialogTitled("微信支付") != null }
        dialogTitled("微信支付")!!.textView("请备注手机号，付款后10分钟未到账请联系客服")
        // Showing the WeChat payment dialog must not create an order in the store.
        assertEquals(orders, server.store.orders.size)
    }

    @Test
    fun wechatOkAnswerIsCheckedWithTheServerWhichSaysUnpaid() {
        val activity = launch("13900000001", "User@1234")
        // An order is created through the API and its trade number saved as pending. An ERR_OK pay
        // result is then recorded, and resuming the activity makes the app confirm it with the
        // server.
        val order = activity.api.createWechatPlanOrder(2)
        activity.prefs.edit().putString("pending_wechat_trade_no", order.tradeNo).commit()
        saveWechatPayResult(activity.prefs, BaseResp.ErrCode.ERR_OK, null)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        waitUntil(20_000) { toasted("支付结果确认中，请稍后重新进入套餐购买页面查看") }
        // The server does not report the order as paid, so the pending trade number is kept and
        // the quota stays unchanged.
        assertEquals(order.tradeNo, activity.prefs.getString("pending_wechat_trade_no", null))
        assertEquals(28, activity.api.me().remainingQuota)
    }
}
