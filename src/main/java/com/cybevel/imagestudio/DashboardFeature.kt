/*
 * Builds the dashboard, task list, task image and order screens as extension functions on
 * MainActivity. Each load function does its API calls inside a runBusy block and hands the result
 * to the matching show function through ui. Each show function calls setBase and then appends
 * views to root. The task list shares two activity fields, taskAutoRefreshInFlight and
 * taskLastAutoRefreshAt, between scroll-triggered refresh and pull-to-refresh, so the two paths
 * throttle each other. Image downloads are deferred through VisibleImageScheduler, and every
 * enqueued loader calls its completion callback once the image has been shown or has failed.
 */
package com.cybevel.imagestudio

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Space
import kotlin.concurrent.thread

/**
 * Reloads the user on every call rather than reusing currentUser, so balance and quota on the
 * dashboard come from the latest fetch.
 */
internal fun MainActivity.loadDashboard() {
    runBusy("加载控制台中...") {
        currentUser = api.me()
        // Only SUPER_ADMIN or TENANT_ADMIN roles request system stats; a null user or an empty
        // role list skips the call.
        val stats = if (currentUser?.roles.orEmpty().any { it == "SUPER_ADMIN" || it == "TENANT_ADMIN" }) {
            // A failing stats request is turned into an empty list, so the dashboard still renders
            // and simply leaves out the system section.
            try { api.adminEntries("/admin/dashboard/stats") } catch (_: Exception) { emptyList() }
        } else {
            emptyList()
        }
        ui { showDashboard(stats) }
    }
}

/**
 * The stats parameter defaults to empty, so callers without stats get only the user greeting, the
 * account card and the shortcut tiles.
 */
internal fun MainActivity.showDashboard(stats: List<AdminEntry> = emptyList()) {
    setBase(NAV_TASKS)
    val user = currentUser
    root.addView(pageHeading("控制台", "欢迎回来，" + (user?.displayName ?: user?.username ?: "-")))
    // The account card is shown only to users for whom isManagementUser is false.
    if (!isManagementUser()) {
        root.addView(cardBox().apply {
            addView(title("账户概览", 17))
            // Balance is formatted with two decimals, so a null balance shows as 0.00 and 12.5
            // shows as 12.50.
            addView(subtitle("余额  ¥" + "%.2f".format(user?.balance ?: 0.0)))
            addView(subtitle("剩余额度  ${user?.remainingQuota ?: 0} / ${user?.maxUsage ?: "-"}"))
            user?.planName?.let { addView(metaText("当前套餐：$it")) }
        })
    }
    if (stats.isNotEmpty()) {
        root.addView(sectionTitle("系统概览"))
        // Stats are laid out two per row; 5 entries give rows of 2, 2 and 1.
        stats.chunked(2).forEach { pair ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            pair.forEach { item ->
                row.addView(metricCard(item.title, item.subtitle ?: "0"), LinearLayout.LayoutParams(0, dp(82), 1f).apply {
                    // Only the left card of a full pair gets the 8dp gap, so a lone card has no
                    // dangling right margin.
                    rightMargin = if (item == pair.first() && pair.size > 1) dp(8) else 0
                    bottomMargin = dp(8)
                })
            }
            // A weighted Space fills the empty half, so a single card keeps half the row width
            // instead of stretching across it.
            if (pair.size == 1) row.addView(Space(this), LinearLayout.LayoutParams(0, 1, 1f))
            root.addView(row)
        }
    }
    root.addView(sectionTitle("常用功能"))
    root.addView(menuTile("开始实景合成", "选择门禁方案并上传照片") { loadHome() })
    root.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(
            menuTile("任务记录", "查看生成进度") { loadTasks() },
            LinearLayout.LayoutParams(0, dp(92), 1f).apply { rightMargin = dp(8) }
        )
        addView(
            menuTile("订单记录", "查看交易明细") { loadOrders() },
            LinearLayout.LayoutParams(0, dp(92), 1f)
        )
    })
}

/**
 * The user is fetched only when none is cached, because isManagementUser decides which endpoint
 * lists the tasks.
 */
internal fun MainActivity.loadTasks() {
    runBusy("加载任务中...") {
        if (currentUser == null) currentUser = api.me()
        val tasks = if (isManagementUser()) api.tasks() else api.imageHistory()
        ui { showTasks(tasks) }
    }
}

/**
 * Shows a toast and returns without opening the dialog when the user may not delete this task.
 */
internal fun MainActivity.confirmDeleteTask(task: TaskRecord) {
    if (!canDeleteTask(task)) return toast("只能删除自己提交的任务")
    AlertDialog.Builder(this)
        .setTitle("删除任务")
        .setMessage("确定删除任务 ${task.taskNumber} 吗？")
        .setNegativeButton("取消", null)
        .setPositiveButton("删除") { _, _ ->
            runBusy("正在删除任务...") {
                // On success the list is reloaded from the server instead of removing the card
                // locally.
                api.deleteTask(task.id)
                ui {
                    toast("任务已删除")
                    loadTasks()
                }
            }
        }
        .show()
}

/**
 * SUPER_ADMIN may delete any task; everyone else only tasks whose userId equals their own id, and
 * a task with a null userId is never deletable by them.
 */
internal fun MainActivity.canDeleteTask(task: TaskRecord): Boolean {
    if (currentUser?.roles.orEmpty().contains("SUPER_ADMIN")) return true
    return task.userId != null && task.userId == currentUser?.id
}

/**
 * Refetches the task list in a background thread and redraws only if the result changed. current
 * is the result now on screen, and scrollY is the offset to restore after a redraw.
 */
internal fun MainActivity.autoRefreshTasks(
    current: PagedResult<TaskRecord>,
    scrollY: Int,
    refreshIndicator: View? = null,
    force: Boolean = false
) {
    val now = System.currentTimeMillis()
    // A refresh already in flight always blocks a new one. Otherwise one refresh is allowed per 2
    // seconds unless force is set: last at 10000 ms and now 11500 ms means skip.
    if (taskAutoRefreshInFlight || (!force && now - taskLastAutoRefreshAt < 2_000L)) {
        refreshIndicator?.visibility = View.GONE
        return
    }
    taskAutoRefreshInFlight = true
    // The timestamp is taken when the request starts, so the 2-second window counts from the
    // start, not from the response.
    taskLastAutoRefreshAt = now
    refreshIndicator?.visibility = View.VISIBLE
    // The page is captured before the fetch so the callback can tell if the user has since
    // navigated elsewhere.
    val page = currentPage()
    thread {
        var tasks: PagedResult<TaskRecord>? = null
        var failure: Exception? = null
        try {
            tasks = if (isManagementUser()) api.tasks() else api.imageHistory()
        } catch (exception: Exception) {
            failure = exception
        }
        ui {
            // The flag is cleared on the UI thread before any other branch, so even a failed
            // refresh unblocks the next one.
            taskAutoRefreshInFlight = false
            val expired = failure
            // An expired login is routed to handleAuthExpired; any other failure just hides the
            // indicator.
            if (expired != null && isAuthExpired(expired)) {
                handleAuthExpired()
                return@ui
            }
            val latest = tasks
            // The page is rebuilt only when the fetched result differs from the one on screen and
            // the user is still on that page, and the current scroll offset is passed on so the
            // list does not jump.
            if (latest != null && latest != current && currentPage() === page) showTasks(latest, scrollY)
            else refreshIndicator?.visibility = View.GONE
        }
    }
}

/**
 * Wires two refresh triggers onto the task scroll view: refresh after scrolling settles, and a
 * forced refresh on pull-down at the top.
 */
internal fun MainActivity.enableTaskScrollRefresh(
    scrollView: ScrollView,
    current: PagedResult<TaskRecord>,
    refreshIndicator: View
) {
    // The attach check skips the refresh if the scroll view was removed before the delayed
    // callback ran.
    val refreshAfterScroll = Runnable {
        if (scrollView.isAttachedToWindow) autoRefreshTasks(current, scrollView.scrollY)
    }
    scrollView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
        if (scrollY != oldScrollY) {
            // Each scroll change cancels the pending callback and re-posts it, so the refresh
            // fires only after 450 ms with no scrolling.
            scrollView.removeCallbacks(refreshAfterScroll)
            scrollView.postDelayed(refreshAfterScroll, 450L)
        }
    }

    // 在顶部下拉超过阈值后松手即强制刷新
    var pullStartY = 0f
    // A pull counts only if the finger went down while the list was already at the top.
    var pulling = false
    var armed = false
    val threshold = dp(64)
    scrollView.setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pullStartY = event.rawY
                pulling = scrollView.scrollY == 0
                armed = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (pulling && scrollView.scrollY == 0) {
                    // Recomputed on every move, so dragging back under 64dp disarms the pull and
                    // hides the indicator again.
                    armed = event.rawY - pullStartY >= threshold
                    refreshIndicator.visibility = if (armed) View.VISIBLE else View.GONE
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // force skips the 2-second throttle but not the in-flight check, and scroll offset
                // 0 is passed because the pull happens at the top.
                if (pulling && armed) autoRefreshTasks(current, 0, refreshIndicator, force = true)
                else if (!taskAutoRefreshInFlight) refreshIndicator.visibility = View.GONE
                pulling = false
                armed = false
            }
        }
        // Returning false leaves the event unconsumed, so the ScrollView still scrolls normally.
        false
    }

    // Once the view leaves the window, the pending callback and both listeners are dropped, so
    // nothing refreshes a page that is gone.
    scrollView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) {
            scrollView.removeCallbacks(refreshAfterScroll)
            scrollView.setOnScrollChangeListener(null)
            scrollView.setOnTouchListener(null)
        }
    })
}

/**
 * Draws one card per task with status, metadata, optional preview, and download and delete
 * buttons, then turns on scroll and pull refresh.
 */
internal fun MainActivity.showTasksLegacy(result: PagedResult<TaskRecord>, restoreScrollY: Int? = null) {
    setBase(NAV_TASKS)
    // The cast throws ClassCastException unless root sits directly inside a ScrollView.
    val scrollView = root.parent as ScrollView
    val autoPreviewScheduler = VisibleImageScheduler(this, scrollView)
    val refreshIndicator = LinearLayout(this).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
        addView(ProgressBar(this@showTasksLegacy).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(greenDark)
            contentDescription = "正在刷新任务"
        }, LinearLayout.LayoutParams(dp(30), dp(30)))
    }
    root.addView(
        pageHeading(
            if (isManagementUser()) "任务管理" else "任务查询",
            "共 ${result.total} 条，显示最近 ${result.items.size} 条"
        )
    )
    // Sits under the heading and starts hidden; only the refresh logic makes it visible.
    root.addView(refreshIndicator, lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)))

    // When restoring, the scroll runs in post after layout, and the listeners are attached only
    // after scrollTo, so the restore does not schedule a refresh.
    fun activateScrollRefresh() {
        if (restoreScrollY != null) {
            scrollView.post {
                scrollView.scrollTo(0, restoreScrollY)
                enableTaskScrollRefresh(scrollView, result, refreshIndicator)
            }
        } else {
            enableTaskScrollRefresh(scrollView, result, refreshIndicator)
        }
    }

    // An empty list still enables refresh, so the user can pull to check for new tasks.
    if (result.items.isEmpty()) {
        root.addView(emptyText("暂无任务记录"))
        activateScrollRefresh()
        return
    }
    result.items.forEach { task ->
        root.addView(cardBox().apply {
            // Holds the task's buttons; a weighted Space before it pushes the row to the right
            // edge of the header.
            val statusRow = LinearLayout(this@showTasksLegacy).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val header = LinearLayout(this@showTasksLegacy).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .also { it.bottomMargin = dp(8) }
            }
            val taskName = title(task.schemeOrSkill(), 16).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Caps the name at 105dp with an ellipsis, leaving room for the status and buttons
                // on one line.
                maxWidth = dp(105)
            }
            header.addView(taskName, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            header.addView(statusText(task.status).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.leftMargin = dp(7) }
            })
            header.addView(Space(this@showTasksLegacy), LinearLayout.LayoutParams(0, 1, 1f))
            header.addView(statusRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.leftMargin = dp(8) })
            addView(header)
            if (!task.originalFilename.isNullOrBlank()) addView(subtitle("文件：" + task.originalFilename))
            addView(metaText("任务 ${task.taskNumber}  ·  ${formatDate(task.createdAt)}").apply {
                layoutParams = lp(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .also { it.topMargin = dp(4); it.bottomMargin = dp(4) }
            })
            if (!task.errorMsg.isNullOrBlank()) addView(errorMessage(task.errorMsg))
            // A preview area is built only for successful tasks that report at least one result.
            if (task.status == "SUCCESS" && task.resultCount > 0) {
                var previewLoaded = true
                var previewBitmap: Bitmap? = null
                val previewView = ImageView(this@showTasksLegacy).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(surface)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = "生成高清图片"
                }
                val previewLoading = ProgressBar(this@showTasksLegacy).apply {
                    isIndeterminate = true
                    indeterminateTintList = ColorStateList.valueOf(greenDark)
                    contentDescription = "图片加载中"
                }
                val previewFrame = FrameLayout(this@showTasksLegacy).apply {
                    layoutParams = lp(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(220)
                    ).also { it.topMargin = dp(8); it.bottomMargin = dp(4) }
                    background = roundedSurface(surface, 12, border)
                    clipToOutline = true
                    addView(previewView)
                    addView(
                        previewLoading,
                        FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER)
                    )
                }
                addView(previewFrame)
                val previewHint = noticeText("点击图片可放大", greenDark).apply {
                    visibility = View.VISIBLE
                }
                addView(previewHint)
                // lateinit is needed because the click callback changes this button's own text and
                // must refer to it before the assignment finishes.
                lateinit var downloadButton: Button
                downloadButton = button("下载高清图片", true) {
                    // The callback replaces the preview with the downloaded bitmap, opens
                    // full-screen preview on click and relabels the button for repeat downloads.
                    unlockAndDownloadImage(task.id, 0, previewLoaded, task.taskNumber) { bitmap ->
                        previewLoaded = true
                        previewBitmap = bitmap
                        showGeneratedPreview(previewView, bitmap, true)
                        previewLoading.visibility = View.GONE
                        previewView.contentDescription = "生成高清图片"
                        previewView.setOnClickListener {
                            showTaskImagePreview(bitmap, "${task.schemeOrSkill()} · 图片 1")
                        }
                        previewHint.text = "点击图片可放大"
                        previewHint.setTextColor(greenDark)
                        previewHint.visibility = View.VISIBLE
                        downloadButton.text = "再次下载"
                    }
                }.also { button ->
                    button.textSize = 12f
                    button.minWidth = 0
                    button.minimumWidth = 0
                    button.minHeight = 0
                    button.minimumHeight = 0
                    button.setPadding(dp(10), 0, dp(10), 0)
                }
                statusRow.addView(
                    downloadButton,
                    LinearLayout.LayoutParams(dp(112), dp(38))
                )
                if (task.resultCount > 0) {
                    // The first image is loaded only when the scheduler runs this frame, and
                    // finished is called on both the success and failure paths.
                    autoPreviewScheduler.enqueue(previewFrame) { finished ->
                        thread {
                            // Any exception becomes null, which shows the red retry hint instead
                            // of the image.
                            val firstImage = try {
                                api.taskImageBitmap(task.id, 0, !previewLoaded)
                            } catch (_: Exception) {
                                null
                            }
                            ui {
                                previewLoading.visibility = View.GONE
                                if (firstImage != null) {
                                    previewBitmap = firstImage
                                    showGeneratedPreview(previewView, firstImage, previewLoaded)
                                    // The listener reads previewBitmap at click time, so it opens
                                    // whichever bitmap was set last.
                                    if (previewLoaded) previewView.setOnClickListener {
                                        previewBitmap?.let { bitmap ->
                                            showTaskImagePreview(bitmap, "${task.schemeOrSkill()} · 图片 1")
                                        }
                                    }
                                } else {
                                    previewHint.text = "预览加载失败，请点击刷新任务重试"
                                    previewHint.setTextColor(errorRed)
                                    previewHint.visibility = View.VISIBLE
                                }
                                finished()
                            }
                        }
                    }
                }
            }
            // The delete button appears only when canDeleteTask allows it, matching the guard in
            // confirmDeleteTask.
            if (canDeleteTask(task)) {
                statusRow.addView(button("删除", false) {
                    confirmDeleteTask(task)
                }.apply {
                    setTextColor(errorRed)
                }, LinearLayout.LayoutParams(dp(62), dp(38)).also { it.leftMargin = dp(6) })
            }
        })
    }
    activateScrollRefresh()
}

/**
 * Fetches the task's HD image URLs and passes them to showTaskImages.
 */
internal fun MainActivity.loadTaskImages(task: TaskRecord) {
    runBusy("加载高清图片中...") {
        val urls = api.taskHdUrls(task.id)
        ui { showTaskImages(task, urls) }
    }
}

/**
 * Shows each URL in a 320dp frame with a spinner; downloads start through the scheduler, not all
 * at once.
 */
internal fun MainActivity.showTaskImages(task: TaskRecord, urls: List<String>) {
    setBase(NAV_TASKS)
    val scrollView = root.parent as ScrollView
    val autoPreviewScheduler = VisibleImageScheduler(this, scrollView)
    root.addView(mobileBackAction("返回任务列表") { loadTasks() })
    root.addView(pageHeading(task.schemeOrSkill(), "高清图片 · 任务 ${task.taskNumber}"))
    if (urls.isEmpty()) {
        root.addView(emptyText("该任务暂无可查看的图片"))
        return
    }
    root.addView(metaText("点击图片可放大查看"))
    urls.forEachIndexed { index, url ->
        val card = cardBox()
        card.addView(label("图片 ${index + 1}"))
        val view = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(surface)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The image starts unclickable and gets a click handler only after its bitmap loads.
            isClickable = false
        }
        val loading = ProgressBar(this).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(greenDark)
            contentDescription = "图片 ${index + 1} 加载中"
        }
        val frame = FrameLayout(this).apply {
            layoutParams = lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(320))
            background = roundedSurface(surface, 12, border)
            clipToOutline = true
            addView(view)
            addView(loading, FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER))
        }
        card.addView(frame)
        root.addView(card)
        autoPreviewScheduler.enqueue(frame) { complete ->
            thread {
                // A failed download clears the image and sets a failure description, and the frame
                // stays without a click handler.
                val loadedBitmap = try { api.downloadBitmap(url) } catch (_: Exception) { null }
                ui {
                    loading.visibility = View.GONE
                    if (loadedBitmap == null) {
                        view.setImageDrawable(null)
                        view.contentDescription = "图片加载失败"
                    } else {
                        view.setImageBitmap(loadedBitmap)
                        view.isClickable = true
                        view.setOnClickListener {
                            showTaskImagePreview(loadedBitmap, "图片 ${index + 1}")
                        }
                    }
                    complete()
                }
            }
        }
    }
}

/**
 * Opens the bitmap in a dialog scaled to fit on black, with a single close button.
 */
internal fun MainActivity.showTaskImagePreview(bitmap: Bitmap, imageTitle: String) {
    AlertDialog.Builder(this)
        .setTitle(imageTitle)
        .setView(ImageView(this).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            setBackgroundColor(Color.BLACK)
            setPadding(dp(8), dp(8), dp(8), dp(8))
        })
        .setPositiveButton("关闭", null)
        .show()
}

/**
 * A null or blank skillName falls back to a generic label plus the task number.
 */
internal fun TaskRecord.schemeOrSkill(): String = skillName?.takeIf { it.isNotBlank() } ?: ("图像处理任务 " + taskNumber)

/**
 * Fetches orders and shows them; the refresh button in showOrders calls this again.
 */
internal fun MainActivity.loadOrders() {
    runBusy("加载订单中...") {
        val orders = api.orders()
        ui { showOrders(orders) }
    }
}

/**
 * Highlights the profile tab, and the back action returns to the management screen rather than the
 * dashboard.
 */
internal fun MainActivity.showOrders(result: PagedResult<OrderRecord>) {
    setBase(NAV_PROFILE)
    root.addView(mobileBackAction("返回管理") { showManagement() })
    root.addView(pageHeading(if (isManagementUser()) "订单管理" else "订单查询", "共 ${result.total} 条，显示最近 ${result.items.size} 条"))
    root.addView(button("刷新订单", false) { loadOrders() })
    if (result.items.isEmpty()) {
        root.addView(emptyText("暂无订单记录"))
        return
    }
    result.items.forEach { order ->
        root.addView(cardBox().apply {
            addView(LinearLayout(this@showOrders).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(title("¥" + "%.2f".format(order.amount), 18), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(statusText(order.status))
            })
            addView(subtitle("订单号：${order.orderNo}"))
            // Username and phone appear only to management users; a missing phone shows nothing
            // and a missing username shows "-".
            if (isManagementUser()) addView(subtitle("用户：${order.username ?: "-"}  ${order.phoneNumber ?: ""}"))
            addView(subtitle("${paymentLabel(order.paymentMethod)} · ${order.planSnapshot}"))
            addView(metaText(formatDate(order.createdAt)))
        })
    }
}
