package com.cybevel.imagestudio

private class ProfileDetailsAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Every call shows profile details for the activity given at construction.
     */
    override fun invoke() {
        activity.showProfileDetails()
    }
}
