/*
 * Shows the user service agreement and privacy policy as a full-screen white overlay above the
 * activity's content view, and removes it again. showPolicyOverlay builds a vertical layout of a
 * spacer, a close bar and a scrolling text view, keeps it in policyOverlay and attaches it to
 * android.R.id.content. closePolicyOverlay detaches whatever policyOverlay holds and clears it;
 * the close button calls it too. The policy text is read from a raw UTF-8 resource, and
 * styledPolicy bolds the lines it recognises as headings.
 */
package com.cybevel.imagestudio

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

fun MainActivity.showPolicyOverlay() {
    // Closing any earlier overlay first keeps repeated calls from stacking overlays.
    closePolicyOverlay()
    applyLightSystemBars()
    val overlay = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        // The elevation makes the overlay draw above the other children of the content view.
        elevation = dp(30).toFloat()
    }
    policyOverlay = overlay
    // An empty 44dp spacer sits above the close bar.
    overlay.addView(View(this), LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))

    val closeBar = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
    closeBar.addView(
        TextView(this).apply {
            text = "×"
            textSize = 34f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(25, 32, 39))
            contentDescription = "关闭协议"
            setOnClickListener { closePolicyOverlay() }
        },
        FrameLayout.LayoutParams(dp(56), MATCH_PARENT, Gravity.START)
    )
    closeBar.addView(
        TextView(this).apply {
            text = "用户服务协议与隐私政策"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(25, 32, 39))
        },
        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
            // The 58dp margins on both sides clear the 56dp close button and keep the title
            // centred.
            leftMargin = dp(58)
            rightMargin = dp(58)
        }
    )
    overlay.addView(closeBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)))

    val policyText = resources.openRawResource(R.raw.user_service_privacy_policy)
        .bufferedReader(Charsets.UTF_8)
        .use { it.readText() }
    val scroll = ScrollView(this).apply {
        // Fill-viewport stretches short text to the full height, so the white background covers
        // the area.
        isFillViewport = true
        setBackgroundColor(Color.WHITE)
    }
    scroll.addView(
        TextView(this).apply {
            text = policyText.styledPolicy()
            textSize = 16f
            setTextColor(Color.rgb(28, 34, 40))
            setLineSpacing(dp(6).toFloat(), 1f)
            setPadding(dp(24), dp(20), dp(24), dp(28))
        },
        ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    )
    // Height 0 with weight 1 gives the scroll view all the height left after the spacer and the
    // 58dp bar.
    overlay.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    findViewById<ViewGroup>(android.R.id.content).addView(
        overlay,
        ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    )
}

fun MainActivity.closePolicyOverlay() {
    // Does nothing when no overlay is showing.
    val overlay = policyOverlay ?: return
    (overlay.parent as? ViewGroup)?.removeView(overlay)
    policyOverlay = null
}

private fun String.styledPolicy(): CharSequence {
    val spannable = SpannableString(this)
    // offset is the index in the full string where the current line starts.
    var offset = 0
    lineSequence().forEach { rawLine ->
        val line = rawLine.trim()
        // Each test runs on the trimmed line, so "一、定义" or "1.2 信息收集" match even when indented.
        val isHeading = line == "用户服务协议与隐私政策" ||
            line == "导言" ||
            line == "协议确认提示" ||
            Regex("^[一二三四五]、.+").matches(line) ||
            Regex("^\\d+\\.\\d+\\s+.+").matches(line)
        // The span covers the untrimmed line, so the indentation is bolded too; empty lines are
        // skipped.
        if (isHeading && rawLine.isNotEmpty()) {
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                offset,
                offset + rawLine.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The +1 counts one line-break character, so after "导言" (2 chars) the next line starts at
        // 3.
        offset += rawLine.length + 1
    }
    return spannable
}
