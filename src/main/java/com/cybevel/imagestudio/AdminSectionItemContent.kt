/*
 * Renders the admin entry at a list index inside an AppCard, passing the section title and
 * activity on to AdminSectionContent.
 */
package com.cybevel.imagestudio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AdminSectionItemContent(
    private val items: List<AdminEntry>,
    private val sectionTitle: String,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // A new AdminSectionContent is built for each entry and invoked with the card's own
        // receiver scope.
        AppCard { AdminSectionContent(entry, sectionTitle, activity)(this) }
    }
}
