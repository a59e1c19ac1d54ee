/*
 * Wraps MainActivity.loadTasks as a no-argument function for callers.
 */
package com.cybevel.imagestudio

class LoadTasksRef(private val receiver: MainActivity) : Function0<Unit> {
	override operator fun invoke() = receiver.loadTasks()
}
