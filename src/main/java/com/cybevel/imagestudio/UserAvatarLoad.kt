/*
 * Downloads the avatar bitmap from avatarUrl, returning null instead of throwing when the download
 * raises any exception.
 */
package com.cybevel.imagestudio

import kotlinx.coroutines.CoroutineScope

internal class UserAvatarLoad(
    private val activity: MainActivity,
    private val avatarUrl: String,
) : suspend (CoroutineScope) -> android.graphics.Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): android.graphics.Bitmap? {
        return try {
            activity.api.downloadBitmap(avatarUrl)
        } catch (_: Exception) {
            null
        }
    }
}
