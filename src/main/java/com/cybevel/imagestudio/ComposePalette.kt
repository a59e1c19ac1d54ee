package com.cybevel.imagestudio

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The Compose screens' palette, taken from the View palette in MainActivity.kt.
 */
val Ink = Color(textPrimary)

val MutedInk = Color(muted)

val BrandDark = Color(greenDark)

val Outline = Color(border)

val PageBottom = Color(bg)

val WeChatBackground = Color(0xFFEDEDED)

/** Material's colours for the Compose pages: buttons, selected chips and focused fields in the View teal. */
val AppColorScheme = lightColorScheme(
    primary = Color(green), onPrimary = Color.White,
    secondaryContainer = Color(greenSoft), onSecondaryContainer = BrandDark,
)
