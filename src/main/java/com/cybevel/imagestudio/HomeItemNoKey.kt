package com.cybevel.imagestudio

/**
 * Returns null for every scheme, so no item gets a distinct key.
 */
private object HomeItemNoKey : (Scheme) -> Nothing? {
    override fun invoke(item: Scheme): Nothing? = null
}
