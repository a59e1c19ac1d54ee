/*
 * Builds the activity's View-based screens and the widgets they are made of. setBase and
 * setComposePage each pass a page body to setPage, which stacks it above an optional bottom bar
 * and makes the result the whole content view, so every call replaces the screen. setBase also
 * swaps in a fresh root, so views added to root afterwards land on the new page. The remaining
 * helpers go through the private text factory and roundedSurface, so sizes, colours and rounded
 * backgrounds match across pages. Server status codes become labels through statusLabel and
 * coloured pills through statusText.
 */
package com.cybevel.imagestudio

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat

/**
 * Starts a fresh View page: root is a vertical LinearLayout inside a ScrollView, with the bottom
 * bar below it. A null nav (the sign-in pages) shows no bar.
 */
internal fun MainActivity.setBase(nav: String?) {
    // root is replaced rather than cleared, so anything still holding the previous root holds the
    // old page, which setContentView detaches below.
    root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(24))
    }
    val scroll = ScrollView(this).apply {
        // isFillViewport stretches root to at least the scroll height, so a short page still fills
        // the screen, while WRAP_CONTENT lets a long one grow past it and scroll.
        isFillViewport = true
        addView(root, MATCH_PARENT, WRAP_CONTENT)
    }
    setPage(nav, scroll)
}

/**
 * Starts a fresh Compose page with the same bottom bar; the ComposeView is the page body, outside
 * any ScrollView, so lazy lists get a bounded height.
 */
internal fun MainActivity.setComposePage(nav: String?, content: @Composable () -> Unit) {
    // The content runs inside MaterialTheme with AppColorScheme, so Compose components take their
    // colours from that scheme.
    setPage(nav, ComposeView(this).apply { setContent { MaterialTheme(AppColorScheme, content = content) } })
}

/**
 * Shared by both page builders: each call builds a new page and hands it to setContentView, so
 * nothing of the previous page stays on screen.
 */
private fun MainActivity.setPage(nav: String?, body: View) {
    val page = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(bg)
    }
    // Height 0 with weight 1 gives the body whatever space the bar leaves, so a ScrollView or
    // ComposeView is measured against a bounded height rather than its full content.
    page.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    // The bar is added only for a non-null nav, and its fixed height comes out of the body's
    // share.
    if (nav != null) page.addView(bottomBar(nav), LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
    setContentView(page)
}

/** The page on screen: what setPage (or the camera) last set as the content view. */
internal fun MainActivity.currentPage(): View? = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/**
 * Lays out one equal-width tab per entry. The tab whose key equals nav is bold in greenDark and
 * the others are muted, so a nav matching no key still shows the bar with nothing highlighted.
 * Tapping a tab calls its loader even when that tab is already current.
 */
private fun MainActivity.bottomBar(nav: String): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    setBackgroundColor(card)
    elevation = dp(6).toFloat()
    listOf(
        Triple(NAV_SCHEMES, "方案") { loadHome() },
        Triple(NAV_TASKS, "任务") { loadDashboard() },
        Triple(NAV_PROFILE, "我的") { loadProfile() }
    ).forEach { (key, text, open) ->
        addView(TextView(this@bottomBar).apply {
            this.text = text
            textSize = 15f
            gravity = Gravity.CENTER
            val current = key == nav
            setTextColor(if (current) greenDark else muted)
            if (current) setTypeface(null, Typeface.BOLD)
            setOnClickListener { open() }
        }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
    }
}

/**
 * Colours the status bar with the page background and the navigation bar with the bottom bar's
 * card colour; the light-appearance flags make the system draw dark icons on both.
 */
internal fun MainActivity.applyLightSystemBars() {
    window.statusBarColor = bg
    window.navigationBarColor = card
    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = true
        isAppearanceLightNavigationBars = true
    }
}

/**
 * The stroke is always drawn, so callers that want no visible border pass the fill colour as
 * strokeColor, as statusText, errorMessage and the primary button do.
 */
internal fun MainActivity.roundedSurface(color: Int, radiusDp: Int, strokeColor: Int) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = dp(radiusDp).toFloat()
    setStroke(dp(1), strokeColor)
}

/**
 * Base factory for all the plain text helpers below; TextView's textSize setter takes the size in
 * sp.
 */
private fun MainActivity.text(value: String, sizeSp: Float, color: Int) = TextView(this).apply {
    text = value
    textSize = sizeSp
    setTextColor(color)
}

internal fun MainActivity.pageHeading(title: String, subtitle: String): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(0, dp(8), 0, dp(14))
    addView(text(title, 24f, textPrimary).apply { setTypeface(null, Typeface.BOLD) })
    addView(text(subtitle, 14f, muted).apply { setPadding(0, dp(4), 0, 0) })
}

/**
 * The ‹ prefix makes the label read as a back link, and the vertical padding enlarges its tap
 * area.
 */
internal fun MainActivity.mobileBackAction(text: String, onClick: () -> Unit): View =
    text("‹ $text", 15f, greenDark).apply {
        setPadding(0, dp(8), 0, dp(8))
        setOnClickListener { onClick() }
    }

/**
 * Returns an empty vertical card for the caller to fill. It sets its own layout params with a
 * bottom margin, so stacked cards are spaced without the caller passing params.
 */
internal fun MainActivity.cardBox() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(16), dp(14), dp(16), dp(14))
    background = roundedSurface(card, 16, border)
    layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
}

/**
 * Takes the size as an Int and converts it for the Float-based factory, so title(x, 16) equals a
 * 16f text.
 */
internal fun MainActivity.title(text: String, sizeSp: Int) =
    text(text, sizeSp.toFloat(), textPrimary).apply { setTypeface(null, Typeface.BOLD) }

internal fun MainActivity.subtitle(text: String) = text(text, 14f, textPrimary).apply { setPadding(0, dp(4), 0, 0) }

internal fun MainActivity.metaText(text: String) = text(text, 12f, muted).apply { setPadding(0, dp(4), 0, 0) }

internal fun MainActivity.sectionTitle(text: String) = text(text, 17f, textPrimary).apply {
    setTypeface(null, Typeface.BOLD)
    setPadding(0, dp(12), 0, dp(8))
}

internal fun MainActivity.label(text: String) = text(text, 13f, textPrimary).apply { setPadding(0, dp(10), 0, dp(4)) }

/**
 * A single-line field that carries its own background and layout params; passwordField later
 * overrides the padding so the toggle has room.
 */
internal fun MainActivity.input(hint: String) = KeyboardOnlyEditText(this).apply {
    this.hint = hint
    textSize = 15f
    setSingleLine(true)
    inputType = InputType.TYPE_CLASS_TEXT
    setTextColor(textPrimary)
    setHintTextColor(muted)
    setPadding(dp(12), dp(10), dp(12), dp(10))
    background = roundedSurface(surface, 10, border)
    layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) }
}

/**
 * Wraps a password input with a 显示/隐藏 toggle at its end.
 */
internal fun MainActivity.passwordField(edit: EditText): View = FrameLayout(this).apply {
    // The field starts masked, and its end padding is widened so typed text does not run under the
    // dp(52)-wide toggle laid over its end.
    edit.transformationMethod = PasswordTransformationMethod.getInstance()
    edit.setPadding(dp(12), dp(10), dp(56), dp(10))
    // The edit is moved into this frame with new FrameLayout params. It must not already have a
    // parent, since addView rejects a view that is attached elsewhere.
    addView(edit, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    addView(text("显示", 13f, greenDark).apply {
        gravity = Gravity.CENTER
        setOnClickListener {
            // The current state is read from the field's transformation method, not from a flag,
            // so the toggle stays right even if the method is set elsewhere.
            val hidden = edit.transformationMethod is PasswordTransformationMethod
            edit.transformationMethod = if (hidden) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            text = if (hidden) "隐藏" else "显示"
            // Puts the caret back at the end of the text after the transformation is swapped.
            edit.setSelection(edit.text.length)
        }
    }, FrameLayout.LayoutParams(dp(52), MATCH_PARENT, Gravity.END))
    // Params for the wrapper itself, matching the bottom margin that input() gives a bare field.
    layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) }
}

/**
 * Primary buttons are filled green with white text; secondary ones use the card colour with a
 * border. With isAllCaps off, the label is shown exactly as passed.
 */
internal fun MainActivity.button(text: String, primary: Boolean, onClick: () -> Unit) = Button(this).apply {
    this.text = text
    isAllCaps = false
    textSize = 15f
    setTextColor(if (primary) Color.WHITE else textPrimary)
    background = roundedSurface(if (primary) green else card, 12, if (primary) green else border)
    layoutParams = lp(MATCH_PARENT, dp(46)).apply { topMargin = dp(8) }
    setOnClickListener { onClick() }
}

internal fun MainActivity.emptyText(text: String) = text(text, 14f, muted).apply {
    gravity = Gravity.CENTER
    setPadding(dp(16), dp(32), dp(16), dp(32))
}

internal fun MainActivity.noticeText(text: String, color: Int) = text(text, 13f, color).apply {
    setPadding(dp(12), dp(10), dp(12), dp(10))
    background = roundedSurface(surface, 10, border)
    layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) }
}

/**
 * A small pill with the status in words; the colour tells finished, failed and waiting apart.
 */
internal fun MainActivity.statusText(status: String) = text(statusLabel(this, status), 12f, Color.WHITE).apply {
    // Any status outside both lists gets the amber fallback, for example PENDING, RUNNING
    // (labelled 处理中) and unknown codes.
    val color = when (status) {
        "SUCCESS", "COMPLETED", "ACTIVE", "APPROVED", "PAID" -> green
        "FAILED", "REJECTED", "DISABLED", "INACTIVE", "CLOSED", "REFUNDED" -> errorRed
        else -> Color.rgb(185, 122, 20)
    }
    setPadding(dp(8), dp(2), dp(8), dp(2))
    // Fill and stroke use the same colour, so the pill has no visible border.
    background = roundedSurface(color, 10, color)
}

/**
 * Matching is exact and case-sensitive, so a code such as "success" falls through to else and is
 * shown unchanged.
 */
internal fun statusLabel(activity: MainActivity, status: String): String = when (status) {
    "SUCCESS", "COMPLETED" -> "已完成"
    "PROCESSING", "RUNNING" -> "处理中"
    "PENDING" -> "待处理"
    "FAILED" -> "失败"
    "ACTIVE" -> "正常"
    "DISABLED", "INACTIVE" -> "已停用"
    "APPROVED" -> "已通过"
    "REJECTED" -> "已拒绝"
    "PAID" -> "已支付"
    "UNPAID", "NOTPAY" -> "未支付"
    "CLOSED" -> "已关闭"
    "REFUNDED" -> "已退款"
    "READ_ONLY" -> "只读"
    else -> status
}

/**
 * Fill and stroke are the same pale red, giving a borderless tinted box behind errorRed text.
 */
internal fun MainActivity.errorMessage(text: String) = text(text, 13f, errorRed).apply {
    setPadding(dp(10), dp(8), dp(10), dp(8))
    background = roundedSurface(Color.rgb(253, 236, 236), 10, Color.rgb(253, 236, 236))
}

/**
 * Puts the large bold value above its small title. It sets no layout params, so the caller decides
 * the width.
 */
internal fun MainActivity.metricCard(title: String, value: String): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(14), dp(10), dp(14), dp(10))
    background = roundedSurface(card, 14, border)
    addView(text(value, 22f, greenDark).apply { setTypeface(null, Typeface.BOLD) })
    addView(text(title, 12f, muted))
}

/**
 * The whole tile is clickable; title and subtitle reuse title() and metaText(), so they match
 * other card text.
 */
internal fun MainActivity.menuTile(title: String, subtitle: String, onClick: () -> Unit): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(16), dp(14), dp(16), dp(14))
    background = roundedSurface(greenSoft, 16, border)
    layoutParams = lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
    addView(title(title, 16))
    addView(metaText(subtitle))
    setOnClickListener { onClick() }
}

/**
 * Uses a flat colour fill with no rounding and no layout params, so the caller sets the size.
 */
internal fun MainActivity.swipeActionButton(text: String, color: Int, onClick: () -> Unit) = text(text, 14f, Color.WHITE).apply {
    gravity = Gravity.CENTER
    setBackgroundColor(color)
    setOnClickListener { onClick() }
}
