/*
 * Downloads the image at displayUrl, passes it through prepareSchemeBitmap and wraps the result in
 * a BitmapLoad; any exception yields a null bitmap.
 */
package com.cybevel.imagestudio

import kotlinx.coroutines.CoroutineScope

internal class SchemeCardImageLoad(
    private val activity: MainActivity,
    private val displayUrl: String,
) : suspend (CoroutineScope) -> BitmapLoad {
    override suspend fun invoke(scope: CoroutineScope): BitmapLoad {
        val bitmap = try {
            prepareSchemeBitmap(activity.api.downloadBitmap(displayUrl))
        } catch (_: Exception) {
            null
        }
        return BitmapLoad(bitmap, true)
    }
}
