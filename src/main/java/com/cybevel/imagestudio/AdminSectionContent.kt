/*
 * Renders one admin entry inside a column: a title row with an optional status label, then
 * optional subtitle and detail lines. Only for a pending entry that has an id and is shown under
 * one specific section title does it add a right-aligned pair of buttons. Both buttons call
 * activity.confirmReviewApproval and differ only in the boolean they pass.
 */
package com.cybevel.imagestudio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AdminSectionContent(
    private val entry: AdminEntry,
    private val sectionTitle: String,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take the row's remaining width, which pushes the status
            // label to the row's end.
            Text(entry.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            entry.status?.let { Text(statusLabel(activity, it), color = BrandDark, fontSize = 12.sp) }
        }
        entry.subtitle?.let { Text(it, color = MutedInk, fontSize = 13.sp, modifier = Modifier.padding(top = 5.dp)) }
        entry.detail?.let { Text(it, color = MutedInk, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp)) }
        // All three conditions must hold; any other section title or status, or a null id, leaves
        // the entry without buttons.
        if (sectionTitle == "流程审批" && entry.status == "PENDING" && entry.id != null) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The left button passes false and the right one passes true to the same
                // confirmation call.
                SmallAction("拒绝", Color(0xFFF87171)) { activity.confirmReviewApproval(entry.id, false) }
                Spacer(Modifier.width(8.dp))
                SmallAction("通过", BrandDark) { activity.confirmReviewApproval(entry.id, true) }
            }
        }
    }
}
