/*
 * Holds a nullable bitmap together with a finished flag as one immutable value.
 */
package com.cybevel.imagestudio

import android.graphics.Bitmap

internal data class BitmapLoad(val bitmap: Bitmap?, val finished: Boolean)
