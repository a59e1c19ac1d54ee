/*
 * Shows the task list and each task's card in Compose. showTasks restores the list to a given
 * first-visible index. After scrolling stops for 450 ms it calls autoRefreshTasks with the current
 * index, and a pull hands the refresh to LoadTasksRef. Rows come from TaskItemContent, keyed
 * through TaskKeyProvider by task id. A TaskCard shows the name, status, download and delete
 * actions, file, number, date and error. For a successful task with results it also loads a
 * preview on Dispatchers.IO, and tapping the preview opens loadTaskImages.
 */
package com.cybevel.imagestudio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.withContext

/**
 * The task list. Its scroll position (restoreScrollY, and what it hands to autoRefreshTasks) is
 * the first visible item's index.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun MainActivity.showTasks(result: PagedResult<TaskRecord>, restoreScrollY: Int? = null) {
    val items = result.items
    setComposePage(NAV_TASKS) {
        // A null restore index starts at the top.
        val listState = rememberLazyListState(restoreScrollY ?: 0)
        // As in showTasksLegacy: a refresh 450 ms after scrolling stops.
        LaunchedEffect(listState) {
            // drop(1) skips the first value emitted when the page opens, so opening does not
            // trigger a refresh. collectLatest cancels a pending delay when scrolling restarts: a
            // stop followed by a new scroll 300 ms later refreshes nothing.
            snapshotFlow { listState.isScrollInProgress }.drop(1).collectLatest { moving ->
                if (!moving) {
                    delay(450)
                    // The current result and index are handed on, so the refresh can restore this
                    // position.
                    autoRefreshTasks(result, listState.firstVisibleItemIndex)
                }
            }
        }
        // isRefreshing is always false, so this box never holds its own spinner; a pull only calls
        // LoadTasksRef.
        PullToRefreshBox(isRefreshing = false, onRefresh = LoadTasksRef(this@showTasks), modifier = Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(16.dp)) {
                item {
                    Column(Modifier.padding(top = 8.dp, bottom = 14.dp)) {
                        Text(if (isManagementUser()) "任务管理" else "任务查询", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        // The total is the server's full count and the second number is the size
                        // of this page, for example 120 and 20.
                        Text("共 ${result.total} 条，显示最近 ${items.size} 条", color = MutedInk, fontSize = 14.sp)
                    }
                }
                // With no tasks, the list shows only the heading and this text.
                if (items.isEmpty()) item(content = ComposableSingletons.ComposeScreensKt.noTasksText)
                // Key items by task id, so per-card state such as the download flag stays with its
                // task when the list changes.
                val content = TaskItemContent(items, this@showTasks)
                items(
                    items.size,
                    key = TaskKeyProvider({ it.id }, items),
                    contentType = TaskTypeProvider({ "task" }, items)
                ) { index -> content(this, index) }
            }
        }
    }
}

/** One task as showTasksLegacy's card holds it; tapping the image opens the task's HD images. */
@Composable
internal fun TaskCard(activity: MainActivity, task: TaskRecord) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).background(Color.White, shape)
            .border(1.dp, Outline, shape).padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // Only a SUCCESS task with at least one result gets the download button and the preview;
        // both use this flag.
        val hasImage = task.status == "SUCCESS" && task.resultCount > 0
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name is capped at 105 dp and ends in an ellipsis, which leaves room for the
            // status and buttons.
            Text(task.schemeOrSkill(), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 105.dp))
            Text(statusLabel(activity, task.status), color = BrandDark, fontSize = 12.sp, modifier = Modifier.padding(start = 7.dp).weight(1f))
            if (hasImage) {
                // The download flag lives only while the card stays composed, so a card that
                // scrolls away and comes back shows the first label again.
                var downloaded by remember { mutableStateOf(false) }
                // Asks for image 0, with the task's unlock state and number; the callback changes
                // the label to download again.
                TextButton({ activity.unlockAndDownloadImage(task.id, 0, task.hdUnlocked, task.taskNumber) { downloaded = true } }) {
                    Text(if (downloaded) "再次下载" else "下载高清图片", color = BrandDark, fontSize = 12.sp)
                }
            }
            // The delete button appears only when canDeleteTask allows it, and the delete goes
            // through confirmDeleteTask.
            if (activity.canDeleteTask(task)) {
                TextButton({ activity.confirmDeleteTask(task) }) { Text("删除", color = Color(errorRed), fontSize = 12.sp) }
            }
        }
        task.originalFilename?.takeIf { it.isNotBlank() }?.let { Text("文件：$it", color = Ink, fontSize = 14.sp) }
        Text("任务 ${task.taskNumber}  ·  ${activity.formatDate(task.createdAt)}", color = MutedInk, fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp))
        task.errorMsg?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(errorRed), fontSize = 13.sp) }
        if (hasImage) {
            // Starts as a load that is not finished, keyed by task id, so each task loads its own
            // preview once.
            val load by produceState(BitmapLoad(null, false), task.id) {
                value = withContext(Dispatchers.IO, TaskCardImageLoad(activity, task))
            }
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(220.dp).background(Color(surface), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                val bitmap = load.bitmap
                // The box shows a spinner until the load finishes, then an error when it gave no
                // bitmap, then the image.
                when {
                    !load.finished -> CircularProgressIndicator(color = BrandDark)
                    bitmap == null -> Text("预览加载失败，请下拉刷新任务重试", color = Color(errorRed), fontSize = 13.sp)
                    else -> Image(
                        bitmap.asImageBitmap(), "生成高清图片", Modifier.fillMaxSize().clickable { activity.loadTaskImages(task) },
                        contentScale = ContentScale.Crop
                    )
                }
            }
            // The hint appears under the box in every load state.
            Text("点击图片查看高清图片", color = BrandDark, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
