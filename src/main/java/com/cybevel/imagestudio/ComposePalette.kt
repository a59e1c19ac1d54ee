package com.cybevel.imagestudio

import androidx.compose.ui.graphics.Color

/**
 * The Compose screens' palette, taken from the View palette in MainActivityKt.kt.
 */
val Ink = Color(textPrimary)

val MutedInk = Color(muted)

val BrandDark = Color(greenDark)

val Outline = Color(border)

val PageBottom = Color(bg)

val WeChatBackground = Color(0xFFEDEDED)
