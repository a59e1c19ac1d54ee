/*
 * Adapts a per-scheme content-type function so it can be called with a list index.
 */
package com.cybevel.imagestudio

internal class HomeItemContentType(
    private val contentType: (Scheme) -> Any?,
    private val items: List<Scheme>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
