package com.cybevel.imagestudio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal fun showManagementCompose(activity: MainActivity): Unit = throw NotImplementedError("A7")

internal fun showAdminSectionCompose(activity: MainActivity, title: String, entries: List<AdminEntry>): Unit = throw NotImplementedError("A7")

internal fun showFinanceCompose(activity: MainActivity, entries: List<AdminEntry>): Unit = throw NotImplementedError("A7")

@Composable
internal fun AppCard(content: @Composable ColumnScope.() -> Unit): Unit = throw NotImplementedError("A7")

@Composable
internal fun SmallAction(text: String, color: Color, onClick: () -> Unit): Unit = throw NotImplementedError("A7")
