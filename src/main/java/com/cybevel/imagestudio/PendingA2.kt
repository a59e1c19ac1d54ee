package com.cybevel.imagestudio

import android.graphics.Bitmap
import androidx.compose.runtime.Composable

// Temporary: an empty hall page until the scheme hall lands.
internal fun MainActivity.loadHome() = setComposePage(NAV_SCHEMES) {}

@Composable
internal fun SchemeCard(activity: MainActivity, scheme: Scheme): Unit = throw NotImplementedError("A2")

internal fun prepareSchemeBitmap(bitmap: Bitmap): Bitmap = throw NotImplementedError("A2")
