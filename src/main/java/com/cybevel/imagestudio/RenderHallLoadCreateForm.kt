package com.cybevel.imagestudio

/**
 * Callback that passes the stored activity to loadCreateSchemeForm when invoked.
 */
internal class RenderHallLoadCreateForm(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        loadCreateSchemeForm(activity)
    }
}
