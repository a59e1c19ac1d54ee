/*
 * Fetches the task's image through taskImageBitmap with arguments 0 and false, returning a
 * BitmapLoad whose bitmap is null if any exception occurs.
 */
package com.cybevel.imagestudio

import kotlinx.coroutines.CoroutineScope

internal class TaskCardImageLoad(
    private val activity: MainActivity,
    private val task: TaskRecord,
) : suspend (CoroutineScope) -> BitmapLoad {
    override suspend fun invoke(scope: CoroutineScope): BitmapLoad {
        val bitmap = try {
            activity.api.taskImageBitmap(task.id, 0, false)
        } catch (_: Exception) {
            null
        }
        return BitmapLoad(bitmap, true)
    }
}
