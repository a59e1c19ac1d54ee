package com.cybevel.imagestudio

import androidx.compose.runtime.Composable

internal fun MainActivity.showTasks(result: PagedResult<TaskRecord>, restoreScrollY: Int? = null): Unit = throw NotImplementedError("A5")

@Composable
internal fun TaskCard(activity: MainActivity, task: TaskRecord): Unit = throw NotImplementedError("A5")
