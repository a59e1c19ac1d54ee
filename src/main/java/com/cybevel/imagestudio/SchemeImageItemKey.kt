package com.cybevel.imagestudio

/**
 * Adapts a key function over Int-String pairs so it can be called with a list index.
 */
internal class SchemeImageItemKey(
    private val key: (Pair<Int, String>) -> Any,
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
