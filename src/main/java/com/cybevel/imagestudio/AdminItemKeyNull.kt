package com.cybevel.imagestudio

// Default key selector for lazy list items: no explicit key.
internal object AdminItemKeyNull : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every input gives null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
