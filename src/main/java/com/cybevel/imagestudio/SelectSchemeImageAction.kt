/*
 * Click handler that records candidate as the chosen image, both in Compose state and on the
 * activity.
 */
package com.cybevel.imagestudio

import androidx.compose.runtime.MutableState

internal class SelectSchemeImageAction(
    private val candidate: String,
    private val activity: MainActivity,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state makes readers recompose, and the activity field holds the same choice
        // outside composition.
        selected.value = candidate
        activity.selectedSchemeImageUrl = candidate
    }
}
