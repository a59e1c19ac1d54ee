/*
 * Robolectric tests that sign a user in, open the task console and its task, order and HD-image
 * pages, and check what each role sees and may do, both on the page and in server.store. Compose
 * content is found by walking the semantics tree of every ViewRootForTest among the activity's
 * views, and clicks, scrolls and drags go through semantics actions or raw MotionEvents. Every
 * wait goes through await, which calls tick before each check, so the main looper and the Compose
 * clock move forward together in 100 ms steps. The helpers build on one another: openTasks needs
 * openConsole to have reached the console, and tap, scrollTo and drag expect a page that is
 * already shown.
 */
package com.cybevel.imagestudio

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.TaskRow

/**
 * The Compose pages are read from their semantics tree while both clocks are moved on by hand:
 * the rule's own waits never got idle on these pages here (AppNotIdle after 60 s).
 */
@RunWith(RobolectricTestRunner::class)
class TasksTest : AppTestSupport() {
    /**
     * Only its mainClock is used, in tick; the activity itself comes from launch, not from this
     * rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs posted looper work for ms first, then applies pending snapshot writes so recomposition
     * sees them, then moves the Compose clock by the same ms, so the two clocks never drift apart.
     */
    private fun tick(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(ms)
    }

    // Moves both clocks on, so Compose frames, the list's delays and posted View work run.
    private fun await(done: () -> Boolean) = waitUntil {
        tick(100)
        done()
    }

    /**
     * Signs in through launch, switches to the 任务 tab and returns only once 常用功能 is shown, so the
     * console tiles can be found by the next step.
     */
    private fun openConsole(username: String, password: String) = launch(username, password).also { activity ->
        activity.click("任务")
        await { activity.hasText("常用功能") }
    }

    // A console tile takes the click on its box, not on its title.
    private fun MainActivity.openTile(title: String) {
        (textView(title)!!.parent as View).performClick()
    }

    /**
     * The default password fits the ordinary users below; the wait ends at the list header that
     * starts with 共 , for example 共 2 条，显示最近 2 条.
     */
    private fun openTasks(username: String, password: String = "User@1234") = openConsole(username, password).also {
        it.openTile("任务记录")
        await { it.shows("共 ") }
    }

    /**
     * Walks depth first, each parent before its children, over every Compose root among the
     * activity's views; a View with no Compose content adds no nodes.
     */
    private fun MainActivity.nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return views().filterIsInstance<ViewRootForTest>().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * A node's Text values plus its content descriptions, so an element labelled only by a
     * description is matched too; a node with neither gives an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Matches by substring, so all("共 1 条") also finds 共 1 条，显示最近 1 条.
     */
    private fun MainActivity.all(text: String) = nodes().filter { node -> node.texts().any { it.contains(text) } }

    private fun MainActivity.shows(text: String) = all(text).isNotEmpty()

    /**
     * The text often sits on a child of the clickable element, so this climbs parents until one
     * has OnClick; no match fails in first(), and no clickable ancestor fails on parent!!. Idling
     * the looper afterwards runs posted View work such as a dialog or toast, without moving the
     * Compose clock.
     */
    private fun MainActivity.tap(text: String) {
        var node = all(text).first()
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        node.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fails if no scrollable list is shown yet.
     */
    private fun MainActivity.list() = nodes().first { SemanticsActions.ScrollToIndex in it.config }

    /**
     * Scrolls by item index through the semantics action, then ticks 300 ms so the list settles
     * and composes the items now in view.
     */
    private fun MainActivity.scrollTo(index: Int) {
        list().config[SemanticsActions.ScrollToIndex].action!!(index)
        tick(300)
    }

    /** A finger drag on the list; dy > 0 pulls down from near the top. */
    private fun MainActivity.drag(dy: Int) {
        // single() requires exactly one Compose root; the touches go to its host View in that
        // View's coordinates.
        val view = views().filterIsInstance<ViewRootForTest>().single().view
        val x = view.width / 2f
        // A pull down starts 20 px below the top and a push up starts 20 px above the bottom, so a
        // drag always begins inside the View.
        val from = if (dy > 0) 20f else view.height - 20f
        val down = SystemClock.uptimeMillis()
        (0..11).forEach { step ->
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Twelve events share one down time: DOWN at step 0, MOVEs at steps 1 to 10 that each
            // add a tenth of dy, and UP at step 11 at the step-10 position because step is capped
            // at 10. For dy = 400 from y 20 the positions are 20, 60, … 420, 420.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, from + dy * step.coerceAtMost(10) / 10f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            // About one frame between events, so the gesture takes time and has a speed.
            tick(16)
        }
    }

    @Test
    fun consoleShowsTheUsersAccountSummary() {
        val activity = openConsole("13900000001", "User@1234")
        assertTrue(activity.hasText("欢迎回来，张三"))
        assertTrue(activity.hasText("余额  ¥200.00"))
        assertTrue(activity.hasText("剩余额度  28 / 30"))
        assertTrue(activity.hasText("当前套餐：入门套餐"))
        assertFalse(activity.hasText("系统概览"))
    }

    @Test
    fun consoleShowsSystemStatsToAdmin() {
        val activity = openConsole("admin", "Admin@123")
        assertFalse(activity.hasText("账户概览"))
        assertTrue(activity.hasText("系统概览"))
        // The number is the first child of the same parent that holds the title's TextView.
        fun metric(title: String) = ((activity.textView(title)!!.parent as android.view.ViewGroup).getChildAt(0) as TextView).text.toString()
        assertEquals("5", metric("用户数"))
        assertEquals("3", metric("任务数"))
        assertEquals("3", metric("套餐数"))
    }

    @Test
    fun userSeesOwnHistoryWithCardContents() {
        val activity = openTasks("13900000001")
        listOf("任务查询", "共 2 条，显示最近 2 条", "极简黑框门禁", "已完成", "文件：front-door.jpg", "任务 T20261201001", "新中式铜门", "失败")
            .forEach { assertTrue(it, activity.shows(it)) }
        // This task belongs to another user; only admin sees it, in the test below.
        assertFalse(activity.shows("欧式雕花门"))
        // One 删除 for each of the two cards this user owns.
        assertEquals(2, activity.all("删除").size)
        await { activity.shows("生成高清图片") }
    }

    @Test
    fun userWithoutTasksSeesTheEmptyText() {
        val activity = openTasks("13900000002")
        assertTrue(activity.shows("暂无任务记录，下拉可刷新"))
    }

    @Test
    fun adminSeesAllTasksWithErrorsAndDeleteOnEach() {
        val activity = openTasks("admin", "Admin@123")
        assertTrue(activity.shows("任务管理"))
        assertTrue(activity.shows("共 3 条，显示最近 3 条"))
        assertTrue(activity.shows("欧式雕花门"))
        // Later cards are composed only when scrolled near, so the list moves down before the
        // third task and its error text are looked for.
        activity.scrollTo(3)
        await { activity.shows("极简黑框门禁") }
        assertTrue(activity.shows("生成失败：照片中未识别到门洞"))
        // At least two rather than an exact count, because cards scrolled out of view may no
        // longer be composed.
        assertTrue(activity.all("删除").size >= 2)
    }

    @Test
    fun downloadsTheHdImageFromACard() {
        val activity = openTasks("13900000001")
        activity.tap("下载高清图片")
        await { ShadowToast.getTextOfLatestToast()?.startsWith("下载成功") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("hd-task-T20261201001-1.jpg"))
        assertTrue(server.store.tasks.first { it.taskNumber == "T20261201001" }.hdUnlocked)
        await { activity.shows("再次下载") }
    }

    @Test
    fun tappingTheImageOpensTheHdImages() {
        val activity = openTasks("13900000001")
        await { activity.shows("生成高清图片") }
        activity.tap("生成高清图片")
        await { activity.hasText("高清图片 · 任务 T20261201001") }
        assertTrue(activity.hasText("图片 1"))
        // Passes once any ImageView holds a decoded bitmap, meaning the HD image was fetched and
        // shown.
        await { activity.views().filterIsInstance<ImageView>().any { it.drawable is BitmapDrawable } }
    }

    @Test
    fun deletesOwnTaskAfterConfirming() {
        val activity = openTasks("13900000001")
        // The first 删除 found belongs to T20261201002, which the dialog message then confirms.
        activity.tap("删除")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.contains("T20261201002"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { ShadowToast.showedToast("任务已删除") }
        await { activity.shows("共 1 条") }
        assertFalse(activity.shows("新中式铜门"))
        assertTrue(server.store.tasks.none { it.taskNumber == "T20261201002" })
    }

    @Test
    fun autoRefreshKeepsTheScrollAndPullReloads() {
        val activity = openTasks("admin", "Admin@123")
        server.store.tasks += TaskRow("9001", "T20261201009", 4, "银灰对开门", "door.jpg", "PROCESSING", null, emptyList())
        // Pushing up moves the list off its top, so the scroll position kept across the automatic
        // refresh can be checked afterwards.
        activity.drag(-500)
        await { activity.taskLastAutoRefreshAt > 0 && !activity.taskAutoRefreshInFlight }
        // The rebuilt page starts where the old one was scrolled to, and holds the new task.
        await { activity.nodes().any { SemanticsActions.ScrollToIndex in it.config } }
        // A scroll value of at least 1 px means the rebuilt list is not back at its top.
        assertTrue(activity.list().config[SemanticsProperties.VerticalScrollAxisRange].value() >= 1f)
        activity.scrollTo(0)
        await { activity.shows("共 4 条，显示最近 4 条") }
        // With the extra task gone, a header back at 3 shows that the pull really loaded fresh
        // data.
        server.store.tasks.removeAll { it.id == "9001" }
        val toasts = ShadowToast.shownToastCount()
        activity.drag(400)
        // Comparing the toast count makes sure this is a new toast and not one left over from
        // before.
        await { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() == "加载任务中..." }
        await { activity.shows("共 3 条") }
        // A refresh that answers after the user has gone to another page leaves that page alone.
        activity.autoRefreshTasks(PagedResult(emptyList(), 0), 0, force = true)
        activity.showChangePasswordForm()
        await { !activity.taskAutoRefreshInFlight }
        // The form is still shown, so the late answer did not replace it.
        assertTrue(activity.hasText("修改成功后需要重新登录"))
    }

    @Test
    fun userSeesOwnOrdersWithoutBuyer() {
        val activity = openConsole("13900000001", "User@1234")
        activity.openTile("订单记录")
        await { activity.hasText("订单查询") }
        assertTrue(activity.hasText("共 1 条"))
        assertTrue(activity.hasText("¥49.90"))
        assertTrue(activity.hasText("微信 · 入门套餐 · 30 次 · ¥49.90"))
        // Only management sees the 用户： buyer line, as the next test checks.
        assertFalse(activity.hasText("用户："))
    }

    @Test
    fun managementSeesAllOrdersWithBuyer() {
        val activity = openConsole("admin", "Admin@123")
        activity.openTile("订单记录")
        await { activity.hasText("订单管理") }
        assertTrue(activity.hasText("用户：13900000001  13900000001"))
        assertTrue(activity.hasText("历史赠送 · 免费体验"))
    }

    @Test
    fun whoMayDeleteWhichTask() {
        // The activity is only constructed, with no lifecycle run, so canDeleteTask depends on
        // nothing but currentUser.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        fun can(user: String, password: String, owner: Long?): Boolean {
            val api = ApiClient(server.baseUrl)
            val captcha = api.captcha()
            // The captcha answer is read back from the store, and each call uses a fresh captcha.
            activity.currentUser = api.login(user, password, captcha.captchaId, server.store.captchas.getValue(captcha.captchaId)).user
            // Only the owner argument changes between cases. Admin may delete any task, even one
            // with no owner. The ordinary user may delete only tasks owned by 4, and operator may
            // delete none.
            return activity.canDeleteTask(TaskRecord("1", "T1", owner, null, null, null, "SUCCESS", null, null, false, emptyList(), 0))
        }
        assertTrue(can("admin", "Admin@123", 4))
        assertTrue(can("admin", "Admin@123", null))
        assertTrue(can("13900000001", "User@1234", 4))
        assertFalse(can("13900000001", "User@1234", 5))
        assertFalse(can("13900000001", "User@1234", null))
        assertFalse(can("operator", "Operator@123", 4))
        assertFalse(can("operator", "Operator@123", null))
    }
}
