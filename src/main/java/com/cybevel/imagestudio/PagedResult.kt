/*
 * Pairs a list of items with a separately carried total count.
 */
package com.cybevel.imagestudio

data class PagedResult<T>(
    val items: List<T>,
    val total: Int
)
