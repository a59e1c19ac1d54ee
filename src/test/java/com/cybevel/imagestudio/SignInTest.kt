/*
 * Covers sign-in, registration, password reset and the form checks on the signed-out pages. signIn
 * waits until the shown captcha is one the server issued, then fills username, password and the
 * captcha answer read from server.store. smsCode enters a phone, requests a code and reads it from
 * store.smsCodes under the key phone:scene. token reads the cybevel shared preferences directly,
 * so the tests prove the token was saved and not just held in memory.
 */
package com.cybevel.imagestudio

import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestSupport() {

    private fun MainActivity.fill(hint: String, text: String) =
        views().filterIsInstance<EditText>().single { it.hint == hint }.setText(text)

    private fun MainActivity.signIn(user: String, password: String) {
        // The wait comes first, because getValue below throws for an id the store does not hold.
        waitUntil { captcha?.captchaId?.let { it in server.store.captchas } == true }
        fill("请输入用户名或手机号", user)
        fill("请输入密码", password)
        fill("请输入验证码", server.store.captchas.getValue(captcha!!.captchaId))
        click("登录")
    }

    private fun MainActivity.token() = getSharedPreferences("cybevel", Context.MODE_PRIVATE).getString("token", null)

    private fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun MainActivity.smsCode(phone: String, scene: String): String {
        fill("请输入手机号", phone)
        click("获取验证码")
        // The key joins phone and scene, so a register code and a reset code for the same phone
        // are kept apart.
        waitUntil { "$phone:$scene" in server.store.smsCodes }
        return server.store.smsCodes.getValue("$phone:$scene")
    }

    @Test
    fun signsInWithTheIssuedCaptchaAndOpensTheHall() {
        val activity = launch()
        activity.signIn("13900000001", "User@1234")
        waitUntil { activity.token() != null && !activity.hasText("欢迎登录") }
        val prefs = activity.getSharedPreferences("cybevel", Context.MODE_PRIVATE)
        // Both tokens held by the API client must also be saved in preferences.
        assertEquals(activity.api.token, prefs.getString("token", null))
        assertEquals(activity.api.refreshToken, prefs.getString("refreshToken", null))
        assertEquals("张三", activity.currentUser!!.displayName)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndANewCaptcha() {
        val activity = launch()
        activity.signIn("13900000001", "Wrong@1234")
        // The id is taken before the failure toast, so a later change proves a new captcha was
        // fetched.
        val used = activity.captcha!!.captchaId
        waitForToast("用户名或密码错误")
        waitUntil { activity.captcha!!.captchaId != used }
        // The replacement captcha must also be one the server issued, and no token may be saved.
        assertTrue(activity.captcha!!.captchaId in server.store.captchas)
        assertNull(activity.token())
        assertTrue(activity.hasText("欢迎登录"))
    }

    @Test
    fun registersWithAnSmsCodeThenSignsInWithTheNewAccountShownByItsUsername() {
        val activity = launch()
        activity.click("注册新账号")
        activity.click("《用户服务协议与隐私政策》")
        // The policy link opens an overlay, and × closes it before the form is filled.
        assertNotNull(activity.policyOverlay)
        activity.click("×")
        val code = activity.smsCode("13700000009", "register")
        activity.fill("6位短信验证码", code)
        activity.fill("请输入8~20位密码", "Pass@1234")
        // The page's only CheckBox is the agreement box, which must be ticked before 注册 is
        // accepted.
        activity.views().filterIsInstance<CheckBox>().single().isChecked = true
        activity.click("注册")
        waitUntil { activity.hasText("欢迎登录") }

        activity.signIn("13700000009", "Pass@1234")
        waitUntil { activity.token() != null }
        // The new account must carry the registration gift, and the task page greets it by its
        // username.
        assertEquals("免费体验", activity.currentUser!!.registrationGift!!.planName)
        waitUntil { activity.textView("任务") != null }
        activity.click("任务")
        waitUntil { activity.hasText("欢迎回来，13700000009") }
    }

    @Test
    fun resetPasswordRetiresTheOldOne() {
        val activity = launch()
        activity.click("忘记密码")
        activity.fill("6位短信验证码", activity.smsCode("13900000001", "reset"))
        activity.fill("请输入8~20位新密码", "NewPass@99")
        activity.click("重置密码")
        waitUntil { activity.hasText("欢迎登录") }

        // The old password must now be refused, and the new one must sign in.
        activity.signIn("13900000001", "User@1234")
        waitForToast("用户名或密码错误")
        activity.signIn("13900000001", "NewPass@99")
        waitUntil { activity.token() != null }
    }

    @Test
    fun formsCatchMissingAndBadFieldsBeforeAnyRequest() {
        val activity = launch()
        waitUntil { activity.captcha != null }
        // Each click with an empty field reports that field's hint. The field is then filled, so
        // the next click moves to the next hint. The captcha is left empty.
        listOf("请输入用户名或手机号" to "13900000001", "请输入密码" to "User@1234", "请输入验证码" to null).forEach { (hint, value) ->
            activity.click("登录")
            assertEquals(hint, ShadowToast.getTextOfLatestToast())
            value?.let { activity.fill(hint, it) }
        }
        // The captcha is not used up, because no login request was sent.
        assertTrue(activity.captcha!!.captchaId in server.store.captchas)

        activity.click("注册新账号")
        activity.fill("请输入手机号", "12345678901")
        activity.click("获取验证码")
        // A number the app rejects must stop the code request.
        assertEquals("请输入正确的 11 位手机号", ShadowToast.getTextOfLatestToast())
        activity.fill("请输入手机号", "13700000009")
        activity.fill("6位短信验证码", "123456")
        activity.fill("请输入8~20位密码", "short")
        activity.click("注册")
        assertEquals("密码长度必须为8~20位", ShadowToast.getTextOfLatestToast())
        activity.fill("请输入8~20位密码", "Pass@1234")
        activity.click("注册")
        assertEquals("请先阅读并同意《用户服务协议与隐私政策》", ShadowToast.getTextOfLatestToast())
        // No SMS code was sent and no user was created, so every failure was caught before any
        // request.
        assertTrue(server.store.smsCodes.isEmpty())
        assertTrue(server.store.users.none { it.phone == "13700000009" })
    }
}
