package com.cybevel.imagestudio

import android.graphics.Bitmap
import android.net.Uri

internal fun MainActivity.setPickedFile(uri: Uri): Unit = throw NotImplementedError("A3")

internal fun bitmapFromSource(activity: MainActivity, source: String, maxPx: Int): Bitmap? = throw NotImplementedError("A3")

internal fun Int.dpX(): Int = throw NotImplementedError("A3")
