package com.cybevel.imagestudio

// Default per-item function: yields no value for any item.
object NullKeyFunction : Function1<Any?, Nothing?> {
	/**
	 * Typed Nothing?, so it fits any slot expecting a nullable result.
	 */
	override operator fun invoke(item: Any?): Nothing? = null
}
