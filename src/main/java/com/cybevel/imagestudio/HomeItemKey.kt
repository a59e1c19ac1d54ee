/*
 * Adapts a per-scheme key function so it can be called with a list index; keys are non-null.
 */
package com.cybevel.imagestudio

internal class HomeItemKey(
    private val key: (Scheme) -> Any,
    private val items: List<Scheme>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
