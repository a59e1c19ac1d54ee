package com.cybevel.imagestudio

/**
 * Looks up the Int-String pair at a list index and returns that pair's content type.
 */
internal class SchemeImageItemContentType(
    private val contentType: (Pair<Int, String>) -> Any?,
    private val items: List<Pair<Int, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
