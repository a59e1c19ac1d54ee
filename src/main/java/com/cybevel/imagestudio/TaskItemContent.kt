/*
 * Renders the task at a lazy-list index as a TaskCard for the given activity.
 */
package com.cybevel.imagestudio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TaskItemContent(private val items: List<TaskRecord>, private val activity: MainActivity) {
	@Composable
	operator fun invoke(item: LazyItemScope, index: Int) {
		TaskCard(activity, items[index])
	}
}
