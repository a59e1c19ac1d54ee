/*
 * Draws one selectable image tile for a scheme inside a lazy list. Each call looks up its entry by
 * list position and loads the bitmap for the display URI in the background. It then shows the
 * image, a loading text or a failure text. The passed-in selected state holds a preview URI, and a
 * tile is marked whenever its own preview URI equals that value.
 */
package com.cybevel.imagestudio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items pairs each display URI with its position in the scheme's source list; that source
 * position, not the lazy-list index, is what indexes previewHdUrls.
 */
class SchemeImageItem(
    private val items: List<IndexedValue<String>>,
    private val scheme: Scheme,
    private val activity: MainActivity,
    private val selected: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // index is the position within items, which can differ from the source position: with
        // items = [(2, "b.jpg")], index 0 gives sourceIndex 2 and so reads previewHdUrls[2].
        val entry = items[index]
        val sourceIndex = entry.index
        val displayUri = entry.value
        // The HD preview is what gets selected; the plain source is what gets displayed.
        val previewUri = scheme.previewHdUrls.getOrNull(sourceIndex) ?: displayUri
        // Keyed on displayUri, so the load restarts when the URI changes. It starts unfinished
        // with no bitmap, which shows the loading text.
        val imageLoad by produceState(BitmapLoad(null, false), displayUri) {
            // Any exception from the load is caught and recorded as finished with no bitmap, so
            // the tile shows the failure text instead of staying on the loading text.
            value = try {
                BitmapLoad(
                    bitmapFromSource(
                        activity,
                        displayUri,
                        with(activity) { 1024.dpX() },
                    ),
                    true,
                )
            } catch (_: Exception) {
                BitmapLoad(null, true)
            }
        }
        // Selected tiles get a 3.dp BrandDark border and the rest a 1.dp Outline border. Clicking
        // only ever sets the selection, so clicking a tile that is already selected leaves it
        // selected.
        val modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(
                width = if (selected.value == previewUri) {
                    3.dp
                } else {
                    1.dp
                },
                color = if (selected.value == previewUri) {
                    BrandDark
                } else {
                    Outline
                },
                shape = RoundedCornerShape(12.dp),
            )
            .clickable(
                onClick = { selected.value = previewUri }
            )
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            val loadedBitmap = imageLoad.bitmap
            if (loadedBitmap != null) {
                // The description counts from one, so sourceIndex 0 is labelled as scene reference
                // image 1.
                Image(
                    bitmap = loadedBitmap.asImageBitmap(),
                    contentDescription = "场景参考图 ${sourceIndex + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = when {
                        imageLoad.finished -> "图片加载失败"
                        else -> "加载中…"
                    },
                    color = MutedInk,
                    fontSize = 12.sp,
                )
            }
            // The check badge is drawn after the image or text, so it sits on top of them, pinned
            // to the bottom end corner.
            if (selected.value == previewUri) {
                Text(
                    text = "✓ 已选择",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .background(BrandDark, RoundedCornerShape(10.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        }
    }

}
