/*
 * Adapts a per-entry content-type function so it can be called with an index into items instead.
 */
package com.cybevel.imagestudio

internal class AdminSectionContentType(
    private val contentType: (AdminEntry) -> Any?,
    private val items: List<AdminEntry>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
