package com.cybevel.imagestudio

/**
 * Callback that asks the stored activity to show profile details when invoked.
 */
internal class ProfileDetailsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showProfileDetails()
    }
}
