package com.cybevel.imagestudio

import android.graphics.BitmapFactory
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.concurrent.thread

private val PHONE_RULE = Regex("^1[3-9]\\d{9}$")

internal fun MainActivity.showLogin() = showSignIn("")

private fun MainActivity.showSignIn(username: String) {
    setBase(null)
    root.addView(pageHeading("欢迎登录", "登录后选择门禁方案，合成实景效果图"))
    val userInput = input("请输入用户名或手机号").apply { setText(username) }
    val passwordInput = passwordInput("请输入密码")
    val codeInput = input("请输入验证码").apply { filters = arrayOf(InputFilter.LengthFilter(6)) }
    val captchaImage = ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "验证码，点击换一张"
        setOnClickListener { loadCaptcha(this) }
    }
    root.addView(cardBox().apply {
        addView(label("账号"))
        addView(userInput)
        addView(label("密码"))
        addView(passwordField(passwordInput))
        addView(label("验证码"))
        addView(LinearLayout(this@showSignIn).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(codeInput, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(captchaImage, LinearLayout.LayoutParams(dp(120), dp(50)).apply { leftMargin = dp(10) })
        })
        addView(button("登录", true) {
            val name = userInput.text.toString().trim()
            val password = passwordInput.text.toString()
            val code = codeInput.text.toString().trim()
            val current = captcha
            when {
                name.isEmpty() -> toast("请输入用户名或手机号")
                password.isEmpty() -> toast("请输入密码")
                code.isEmpty() -> toast("请输入验证码")
                current == null -> toast("验证码未加载，请点击图片重试")
                else -> runBusy("正在登录...") {
                    val result = try {
                        api.login(name, password, current.captchaId, code)
                    } catch (e: Exception) {
                        // A captcha is good for one try; runBusy shows the server's message.
                        ui {
                            codeInput.setText("")
                            loadCaptcha(captchaImage)
                        }
                        throw e
                    }
                    ui {
                        prefs.edit().putString("token", result.token).putString("refreshToken", result.refreshToken).apply()
                        currentUser = result.user
                        captcha = null
                        loadHome()
                    }
                }
            }
        })
    })
    root.addView(LinearLayout(this).apply {
        addView(link("注册新账号") { showRegister() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(link("忘记密码") { showResetPassword() })
    })
    loadCaptcha(captchaImage)
}

private fun MainActivity.loadCaptcha(image: ImageView) {
    thread {
        try {
            val next = api.captcha()
            val bytes = Base64.decode(next.imageBase64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ui {
                captcha = next
                image.setImageBitmap(bitmap)
            }
        } catch (e: Exception) {
            toast(e.message ?: "验证码加载失败")
        }
    }
}

private fun MainActivity.showRegister() {
    setBase(null)
    root.addView(mobileBackAction("返回登录") { showLogin() })
    root.addView(pageHeading("注册账号", "使用手机号注册，注册即赠送体验次数"))
    val card = cardBox()
    val (phoneInput, codeInput) = smsFields(card) { api.sendRegistrationSms(it) }
    val passwordInput = passwordInput("请输入8~20位密码").apply { filters = arrayOf(InputFilter.LengthFilter(20)) }
    val nameInput = input("昵称（选填）")
    val agreement = CheckBox(this).apply {
        text = "我已阅读并同意"
        textSize = 12f
        setTextColor(muted)
    }
    card.addView(label("密码"))
    card.addView(passwordField(passwordInput))
    card.addView(label("昵称"))
    card.addView(nameInput)
    card.addView(LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(agreement)
        addView(link("《用户服务协议与隐私政策》") { showPolicyOverlay() }.apply { textSize = 12f }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    })
    card.addView(button("注册", true) {
        val phone = phoneInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
        val password = passwordInput.text.toString()
        val problem = smsFormProblem(phone, code, password)
            ?: "请先阅读并同意《用户服务协议与隐私政策》".takeIf { !agreement.isChecked }
        if (problem != null) {
            toast(problem)
            return@button
        }
        runBusy("正在注册...") {
            api.register(phone, code, password, nameInput.text.toString().trim(), true)
            ui {
                toast("注册成功，请登录")
                showSignIn(phone)
            }
        }
    })
    root.addView(card)
}

private fun MainActivity.showResetPassword() {
    setBase(null)
    root.addView(mobileBackAction("返回登录") { showLogin() })
    root.addView(pageHeading("找回密码", "通过短信验证码设置新密码"))
    val card = cardBox()
    val (phoneInput, codeInput) = smsFields(card) { api.sendResetPasswordSms(it) }
    val passwordInput = passwordInput("请输入8~20位新密码").apply { filters = arrayOf(InputFilter.LengthFilter(20)) }
    card.addView(label("新密码"))
    card.addView(passwordField(passwordInput))
    card.addView(button("重置密码", true) {
        val phone = phoneInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
        val password = passwordInput.text.toString()
        val problem = smsFormProblem(phone, code, password)
        if (problem != null) {
            toast(problem)
            return@button
        }
        runBusy("正在重置密码...") {
            api.resetPassword(phone, code, password)
            ui {
                toast("密码已重置，请使用新密码登录")
                showSignIn(phone)
            }
        }
    })
    root.addView(card)
}

/** Adds the phone and SMS code fields, with the 获取验证码 button that calls [send], to [card]. */
private fun MainActivity.smsFields(card: LinearLayout, send: (String) -> Unit): Pair<EditText, EditText> {
    val phoneInput = input("请输入手机号").apply {
        inputType = InputType.TYPE_CLASS_PHONE
        filters = arrayOf(InputFilter.LengthFilter(11))
    }
    val codeInput = input("6位短信验证码").apply { inputType = InputType.TYPE_CLASS_NUMBER }
    card.addView(label("手机号"))
    card.addView(phoneInput)
    card.addView(label("短信验证码"))
    card.addView(LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(codeInput, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(button("获取验证码", false) {
            val phone = phoneInput.text.toString().trim()
            if (!PHONE_RULE.matches(phone)) toast("请输入正确的 11 位手机号")
            else runBusy("正在发送验证码...") {
                send(phone)
                ui { toast("验证码已发送") }
            }
        }, LinearLayout.LayoutParams(dp(112), dp(44)).apply { leftMargin = dp(10) })
    })
    return phoneInput to codeInput
}

private fun smsFormProblem(phone: String, code: String, password: String): String? = when {
    !PHONE_RULE.matches(phone) -> "请输入正确的 11 位手机号"
    code.isEmpty() -> "请输入短信验证码"
    password.length !in 8..20 -> "密码长度必须为8~20位"
    else -> null
}

private fun MainActivity.passwordInput(hint: String) = input(hint).apply {
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
}

private fun MainActivity.link(text: String, onClick: () -> Unit) = metaText(text).apply {
    textSize = 14f
    setTextColor(greenDark)
    setPadding(0, dp(10), 0, dp(10))
    setOnClickListener { onClick() }
}
