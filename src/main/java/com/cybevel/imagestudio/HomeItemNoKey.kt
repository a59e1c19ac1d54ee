package com.cybevel.imagestudio

/**
 * Key function that returns null for every scheme, so no key is supplied.
 */
internal object HomeItemNoKey : (Scheme) -> Nothing? {
    override fun invoke(item: Scheme): Nothing? = null
}
