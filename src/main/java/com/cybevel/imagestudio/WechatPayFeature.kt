/*
 * Lets the user buy usage plans through WeChat: it fetches the purchasable plans, shows them as
 * tappable cards, confirms a choice and tracks a pending payment across app restarts.
 * SharedPreferences holds three keys shared by every step: the trade number, saved before a pay
 * request is sent, and a result code and message written by saveWechatPayResult.
 * handleWechatPayResume reads and removes that result, and on success verifyWechatPayment polls
 * the server on a worker thread. When a trade number is still saved, the recharge dialog checks
 * its status first, so a paid order is credited even if no result was ever recorded.
 */
package com.cybevel.imagestudio

import android.app.AlertDialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Holds the trade number of the last order sent to WeChat. It stays saved until the outcome is
 * settled, so it outlives a process restart.
 */
private const val PREF_WECHAT_TRADE_NO = "pending_wechat_trade_no"
private const val PREF_WECHAT_RESULT_CODE = "wechat_pay_result_code"
private const val PREF_WECHAT_RESULT_MESSAGE = "wechat_pay_result_message"

/**
 * The pending trade number is read before runBusy starts. Inside, runCatching swallows a failed
 * status lookup, so the plan list still loads.
 */
fun MainActivity.showRechargeContactDialog() {
    val pendingTradeNo = prefs.getString(PREF_WECHAT_TRADE_NO, null)
    runBusy("正在加载套餐...") {
        if (!pendingTradeNo.isNullOrBlank()) {
            val pendingOrder = runCatching { api.wechatPayStatus(pendingTradeNo) }.getOrNull()
            if (pendingOrder?.paid == true) {
                clearWechatPaymentState()
                currentUser = api.me()
                ui {
                    toast("${pendingOrder.planName.orEmpty()}购买成功，套餐次数已到账")
                    showProfileHome()
                }
                // A paid pending order refreshes the user and ends here, so no plan list is shown.
                return@runBusy
            }
        }
        val plans = api.purchasableWechatPlans()
        ui {
            showWechatPlanDialog(plans)
        }
    }
}

private fun MainActivity.showWechatPlanDialog(plans: List<PlanRecord>) {
    if (plans.isEmpty()) {
        toast("暂无可购买套餐")
        return
    }
    // The card click listeners are built before the dialog exists, yet they must dismiss it. The
    // variable is assigned by show() below, before any click can fire.
    lateinit var dialog: AlertDialog
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(8))
    }
    plans.forEach { plan ->
        val planName = plan.name.takeIf { it.isNotBlank() } ?: "${plan.maxUsage}次套餐"
        // A maxUsage of zero or less shows the fixed rule text instead of a count.
        val usageText = if (plan.maxUsage > 0) "${plan.maxUsage} 次 智能生成" else "按套餐规则"
        val card = cardBox().apply {
            isClickable = true
            isFocusable = true
            // Resolves the theme's selectableItemBackground to get pressed feedback, drawn as a
            // foreground so the rounded background below keeps its border.
            foreground = getDrawable(
                TypedValue().also {
                    theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
                }.resourceId
            )
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(16).toFloat()
                setStroke(dp(1), green)
            }
        }
        card.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(title(planName, 17).apply {
                    // Zero width with weight 1 lets the name take the remaining width, which
                    // pushes the price to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(title("¥${formatWechatAmount(plan.price)}", 17).apply {
                    setTextColor(greenDark)
                    gravity = Gravity.END
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                })
            }
        )
        plan.description?.takeIf { it.isNotBlank() }?.let {
            card.addView(subtitle(it))
        }
        card.addView(metaText("套餐额度：$usageText  ·  高清图下载已包含"))
        card.addView(TextView(this@showWechatPlanDialog).apply {
            text = "选择套餐  ›"
            textSize = 13f
            setTextColor(greenDark)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.END
            setPadding(0, dp(12), 0, 0)
        })
        // The plan list is dismissed before the confirmation opens, so only one dialog is on
        // screen.
        card.setOnClickListener {
            dialog.dismiss()
            confirmWechatPlanPurchase(plan)
        }
        content.addView(card)
    }
    dialog = AlertDialog.Builder(this)
        .setTitle("选择套餐")
        .setView(ScrollView(this).apply { addView(content) })
        .setNegativeButton("取消", null)
        .show()
}

private fun MainActivity.confirmWechatPlanPurchase(plan: PlanRecord) {
    // The two appendLine calls end the usage line and then add an empty line, which sets the
    // description apart as its own paragraph.
    val message = buildString {
        append("套餐：${plan.name}\n")
        append("价格：¥${formatWechatAmount(plan.price)}\n")
        append("额度：${plan.maxUsage}次")
        plan.description?.takeIf { it.isNotBlank() }?.let {
            appendLine()
            appendLine()
            append(it)
        }
    }
    // The positive button only opens the QR code dialog; no order is created or sent from here.
    AlertDialog.Builder(this)
        .setTitle("确认微信支付")
        .setMessage(message)
        .setNegativeButton("取消", null)
        .setPositiveButton("微信支付") { _, _ -> showWechatComingSoonDialog() }
        .show()
}

private fun MainActivity.showWechatComingSoonDialog() {
    val qrView = ImageView(this).apply {
        setImageResource(R.drawable.wechat_payment_qr)
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "微信收款码"
    }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(20), dp(12), dp(20), dp(4))
        addView(qrView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(12)
        })
        addView(TextView(this@showWechatComingSoonDialog).apply {
            text = "请备注手机号，付款后10分钟未到账请联系客服"
            textSize = 14f
            setTextColor(Color.rgb(55, 65, 81))
            gravity = Gravity.CENTER
            setLineSpacing(dp(2).toFloat(), 1f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    AlertDialog.Builder(this)
        .setTitle("微信支付")
        .setView(content)
        .setPositiveButton("我知道了", null)
        .show()
}

/**
 * The order is refused when its appId differs from WECHAT_APP_ID. The app is registered with the
 * SDK before the install check runs.
 */
private fun MainActivity.launchWechatPay(order: WechatAppPayOrder) {
    if (order.appId != WECHAT_APP_ID) {
        toast("支付应用配置不一致，请联系管理员")
        return
    }
    val wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true)
    wxApi.registerApp(WECHAT_APP_ID)
    if (!wxApi.isWXAppInstalled) {
        toast("请先安装微信后再购买套餐")
        return
    }
    // The trade number is saved and any old result is removed before the request is sent. This
    // way, a result arriving later is matched against this order, not a previous one.
    prefs.edit()
        .putString(PREF_WECHAT_TRADE_NO, order.tradeNo)
        .remove(PREF_WECHAT_RESULT_CODE)
        .remove(PREF_WECHAT_RESULT_MESSAGE)
        .apply()

    val request = PayReq().apply {
        appId = order.appId
        partnerId = order.partnerId
        prepayId = order.prepayId
        packageValue = order.packageValue
        nonceStr = order.nonceStr
        timeStamp = order.timestamp
        sign = order.sign
    }
    // If sendReq returns false, WeChat never got the request, so the saved trade number is
    // dropped.
    if (!wxApi.sendReq(request)) {
        clearWechatPaymentState()
        toast("未能打开微信支付，请稍后重试")
    }
}

/**
 * Returns at once when no result is stored. The result keys are removed before they are acted on,
 * so a second resume does not handle the same result twice. Only ERR_OK keeps the trade number,
 * because verification needs it.
 */
fun MainActivity.handleWechatPayResume() {
    if (!prefs.contains(PREF_WECHAT_RESULT_CODE)) return
    val code = prefs.getInt(PREF_WECHAT_RESULT_CODE, -1)
    val message = prefs.getString(PREF_WECHAT_RESULT_MESSAGE, null)
    prefs.edit()
        .remove(PREF_WECHAT_RESULT_CODE)
        .remove(PREF_WECHAT_RESULT_MESSAGE)
        .apply()

    when (code) {
        BaseResp.ErrCode.ERR_OK -> verifyWechatPayment()
        BaseResp.ErrCode.ERR_USER_CANCEL -> {
            clearWechatPaymentState()
            toast("已取消微信支付")
        }
        else -> {
            clearWechatPaymentState()
            toast(message?.takeIf { it.isNotBlank() } ?: "微信支付未完成")
        }
    }
}

/**
 * With a missing trade number the payment cannot be checked, so the user is asked to contact
 * support instead.
 */
private fun MainActivity.verifyWechatPayment() {
    val tradeNo = prefs.getString(PREF_WECHAT_TRADE_NO, null)
    if (tradeNo.isNullOrBlank()) {
        toast("支付订单信息丢失，请联系管理员核对")
        return
    }
    toast("正在确认微信支付结果...")
    // The status is polled on a plain thread, because each query blocks and sleeps between tries.
    thread {
        var latestOrder: WechatPayStatus? = null
        var latestError: Exception? = null
        // Poll the payment status up to ten times, one second apart.
        repeat(10) { attempt ->
            try {
                latestOrder = api.wechatPayStatus(tradeNo)
                if (latestOrder?.paid == true) {
                    finishWechatPayment(latestOrder!!)
                    return@thread
                }
            } catch (error: Exception) {
                latestError = error
                // An expired login stops polling at once and hands over to handleAuthExpired on
                // the UI thread.
                if (isAuthExpired(error)) {
                    ui { handleAuthExpired() }
                    return@thread
                }
            }
            // With ten attempts and no pause after the last one, there are nine one-second sleeps,
            // about nine seconds plus request time.
            if (attempt < 9) Thread.sleep(1_000)
        }
        // An error message is shown only if no status ever came back. Otherwise the trade number
        // stays saved, so reopening the recharge dialog checks it again.
        ui {
            if (latestOrder?.paid == true) {
                finishWechatPayment(latestOrder!!)
            } else if (latestError != null && latestOrder == null) {
                toast(latestError?.message ?: "暂时无法查询支付结果")
            } else {
                toast("支付结果确认中，请稍后重新进入套餐购买页面查看")
            }
        }
    }
}

/**
 * The state is cleared before the refresh, so a later recharge dialog does not find the same trade
 * and credit it twice.
 */
private fun MainActivity.finishWechatPayment(order: WechatPayStatus) {
    clearWechatPaymentState()
    runBusy("正在刷新套餐信息...") {
        currentUser = api.me()
        ui {
            toast("${order.planName.orEmpty()}购买成功，套餐次数已到账")
            showProfileHome()
        }
    }
}

fun MainActivity.clearWechatPaymentState() {
    prefs.edit()
        .remove(PREF_WECHAT_TRADE_NO)
        .remove(PREF_WECHAT_RESULT_CODE)
        .remove(PREF_WECHAT_RESULT_MESSAGE)
        .apply()
}

/**
 * Takes prefs directly instead of a MainActivity, so it can be called without one. It writes the
 * result that handleWechatPayResume reads later.
 */
fun saveWechatPayResult(prefs: SharedPreferences, code: Int, message: String?) {
    prefs.edit()
        .putInt(PREF_WECHAT_RESULT_CODE, code)
        .putString(PREF_WECHAT_RESULT_MESSAGE, message)
        .apply()
}

/**
 * Locale.CHINA fixes the decimal point and two decimals: 9.9 becomes "9.90".
 */
private fun formatWechatAmount(value: Double): String =
    String.format(Locale.CHINA, "%.2f", value)
