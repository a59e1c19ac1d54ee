/*
 * Turns a lazy-list index into a key by applying key to that task.
 */
package com.cybevel.imagestudio

class TaskKeyProvider(private val key: (TaskRecord) -> Any, private val items: List<TaskRecord>) : Function1<Int, Any> {
	override operator fun invoke(index: Int): Any = key(items[index])
}
