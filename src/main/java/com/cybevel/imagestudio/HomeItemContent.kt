/*
 * Draws a SchemeCard for the scheme at a list index, using the activity held since construction.
 */
package com.cybevel.imagestudio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeItemContent(
    private val items: List<Scheme>,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        SchemeCard(activity, items[index])
    }
}
