package com.cybevel.imagestudio

/**
 * Key function that returns null for every Int-String pair, so no key is supplied.
 */
internal object SchemeImageItemNoKey : (Pair<Int, String>) -> Nothing? {
    override fun invoke(item: Pair<Int, String>): Nothing? = null
}
