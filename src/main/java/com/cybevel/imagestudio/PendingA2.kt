package com.cybevel.imagestudio

import android.graphics.Bitmap
import androidx.compose.runtime.Composable

internal fun MainActivity.showLogin(): Unit = throw NotImplementedError("A2")

internal fun MainActivity.loadHome(): Unit = throw NotImplementedError("A2")

@Composable
internal fun SchemeCard(activity: MainActivity, scheme: Scheme): Unit = throw NotImplementedError("A2")

internal fun prepareSchemeBitmap(bitmap: Bitmap): Bitmap = throw NotImplementedError("A2")
