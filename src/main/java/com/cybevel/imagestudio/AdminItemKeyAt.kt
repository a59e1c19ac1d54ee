/*
 * Maps a list index to a key by applying the key selector to that item.
 */
package com.cybevel.imagestudio

internal class AdminItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
