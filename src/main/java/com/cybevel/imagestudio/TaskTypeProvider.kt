/*
 * Turns a lazy-list index into a content type by applying contentType to that task.
 */
package com.cybevel.imagestudio

class TaskTypeProvider(private val contentType: (TaskRecord) -> Any?, private val items: List<TaskRecord>) : Function1<Int, Any?> {
	override operator fun invoke(index: Int): Any? = contentType(items[index])
}
