/*
 * Writes a bitmap to a file as JPEG, at quality 92 unless another quality is given.
 */
package com.cybevel.imagestudio

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File

fun Bitmap.toJpegFile(file: File, quality: Int = 92): File {
  ByteArrayOutputStream().use { output -> compress(Bitmap.CompressFormat.JPEG, quality, output); file.writeBytes(output.toByteArray()) }; return file
}
