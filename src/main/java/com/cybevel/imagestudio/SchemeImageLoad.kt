/*
 * Downloads the bitmap at url on the IO dispatcher, passes it through prepareSchemeBitmap, and
 * publishes a BitmapLoad into a produceState scope.
 */
package com.cybevel.imagestudio

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SchemeImageLoad(
    private val activity: MainActivity,
    private val url: String,
) : suspend (ProduceStateScope<BitmapLoad>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<BitmapLoad>) {
        // The value is assigned once, after the background work finishes.
        scope.value = withContext(Dispatchers.IO) {
            val bitmap = try {
                // A failed download leaves bitmap null instead of throwing.
                prepareSchemeBitmap(activity.api.downloadBitmap(url))
            } catch (_: Exception) {
                null
            }
            // True is passed whether or not the download succeeded, so only a null bitmap marks a
            // failure.
            BitmapLoad(bitmap, true)
        }
    }
}
