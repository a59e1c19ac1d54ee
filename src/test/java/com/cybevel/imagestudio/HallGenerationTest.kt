/*
 * Drives the scheme hall, the scheme detail and the photo step through Compose test finders and
 * Robolectric shadows, and checks each outcome against server.store. seen turns a semantics lookup
 * into a boolean that can be polled. tap waits for a label, then scrolls to its first match and
 * clicks it. openPhotoStep chains hall, detail, reference and continue, so it must run before
 * pickPhoto, whose gallery button exists only on the photo page. Several tests edit server.store
 * directly to stage rows or statuses that the app must then fetch or react to.
 */
package com.cybevel.imagestudio

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onFirst
import java.awt.image.BufferedImage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.SchemeRow
import stubserver.StubImages

@RunWith(RobolectricTestRunner::class)
// Tall enough for the whole hall: the lazy list composes only what is on screen.
@Config(qualifiers = "w400dp-h1000dp")
class HallGenerationTest : AppTestSupport() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Any exception from the semantics lookup becomes false, so this check can sit inside
     * waitUntil without aborting the test.
     */
    private fun seen(text: String) = runCatching { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    private fun tap(text: String) {
        waitUntil { seen(text) }
        // onFirst tolerates several nodes with the same text, and performScrollTo brings the node
        // into view before the click.
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
        settle()
    }

    /** Hall → 新中式铜门 → its first reference → continue, as a user does. */
    private fun openPhotoStep(activity: MainActivity) {
        tap("新中式铜门")
        // The reference image is found by content description rather than text, so seen cannot be
        // used here; the wait succeeds once assertExists stops throwing.
        waitUntil { runCatching { compose.onNodeWithContentDescription("场景参考图 1").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("场景参考图 1").performScrollTo().performClick()
        tap("确认参考并继续")
        waitUntil { activity.hasText("现场照片") }
    }

    private fun pickPhoto(activity: MainActivity) {
        activity.click("从相册选择")
        // nextStartedActivityForResult takes the intent the click started, and the ACTION_PICK
        // check proves that the gallery was asked for.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A blank 160 by 120 RGB image is encoded as JPEG into the cache and returned as a file
        // Uri, so the app reads a real, decodable file.
        val file = File(activity.cacheDir, "site.jpg").apply {
            writeBytes(StubImages.encode(BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg"))
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Both must hold: the picked file is recorded and the 开始生成 button is shown.
        waitUntil { activity.selectedFile != null && activity.hasText("开始生成") }
    }

    @Test
    fun hallListsSchemesFiltersSearchesAndRefreshes() {
        launch("13900000001", "User@1234")
        waitUntil { seen("极简黑框门禁") }
        listOf("银灰对开门", "新中式铜门", "欧式雕花门").forEach { assertTrue(it, seen(it)) }
        // A plain user gets no 新增方案 button; schemeManagersPinAndDeleteFromTheSchemeDetail relies
        // on it appearing for the tenant.
        assertFalse(seen("新增方案"))
        tap("中式系列")
        // Filtering by group must hide a scheme from another group while 新中式铜门 stays.
        waitUntil { !seen("极简黑框门禁") }
        assertTrue(seen("新中式铜门"))
        tap("全部")
        waitUntil { seen("极简黑框门禁") }
        // The brand filter hides 银灰对开门 but keeps 欧式雕花门.
        tap("御门")
        waitUntil { !seen("银灰对开门") }
        assertTrue(seen("欧式雕花门"))

        // A term that matches no scheme leads to the empty-state text.
        compose.onNodeWithText("搜索系列、名称、品牌").performTextReplacement("铝合金")
        tap("查询")
        waitUntil { seen("暂无可用方案，下拉可刷新") }
        // The new row is added only after the empty result. It reuses the first scheme's image
        // URLs so its card has images to load. Nothing but a refresh can make it appear.
        val first = server.store.schemes.first()
        server.store.schemes += SchemeRow(
            99, "铝合金平开门", "轻巧", "简约系列", "御门", first.coverUrl, first.hdCoverUrl, first.previewUrls, first.previewHdUrls,
        )
        // The drag starts at the top of the empty-state node and moves 1200 pixels down over 600
        // ms, as a pull-to-refresh gesture.
        compose.onNodeWithText("暂无可用方案，下拉可刷新").performTouchInput { swipeDown(startY = top, endY = top + 1200f, durationMillis = 600) }
        waitUntil { seen("铝合金平开门") }
    }

    @Test
    fun detailNeedsAReferenceThenContinuesAndCameraAsksForPermission() {
        val activity = launch("13900000001", "User@1234")
        tap("新中式铜门")
        // Continuing without choosing a reference must raise a toast and leave the user on the
        // detail page.
        tap("确认参考并继续")
        assertEquals("请先选择一张参考图", ShadowToast.getTextOfLatestToast())
        assertFalse(seen("编辑方案"))
        openPhotoStep(activity)
        // The chosen reference is the first HD preview of store.schemes[2], prefixed with the base
        // URL, so the order of the seeded schemes matters.
        assertEquals(server.baseUrl + server.store.schemes[2].previewHdUrls[0], activity.selectedSchemeImageUrl)

        activity.click("拍照")
        // No camera permission has been granted in this test, so 拍照 must request CAMERA under
        // REQ_CAMERA_PERMISSION.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(REQ_CAMERA_PERMISSION, request.requestCode)
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
    }

    @Test
    fun galleryPhotoGeneratesAPreviewAndDownloadsTheHdImage() {
        val activity = launch("13900000001", "User@1234")
        openPhotoStep(activity)
        pickPhoto(activity)
        activity.click("开始生成")
        waitUntil { activity.hasText("生成完成") }
        // single fails if the preview ImageView is missing or appears twice.
        val preview = activity.views().filterIsInstance<ImageView>().single { it.contentDescription == "效果图预览" }
        waitUntil { preview.drawable != null }
        val task = server.store.tasks.last()
        // The counters are checked after exactly one generation; their expected values are the
        // seeded counts plus this run.
        assertEquals(3, server.store.user(4).usedCount)
        assertEquals(9L, server.store.schemes[2].usageCount)

        activity.click("下载高清图片")
        // The download toast must start with 下载成功 and name a file built from the task number and
        // index 1. The task must then be marked hdUnlocked.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("下载成功") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("hd-task-${task.taskNumber}-1.jpg"))
        assertTrue(task.hdUnlocked)
    }

    @Test
    fun schemeManagersPinAndDeleteFromTheSchemeDetail() {
        launch("tenant", "Tenant@123")
        // 新增方案 appears only for a scheme manager, so it marks the tenant's hall as loaded.
        waitUntil { seen("新增方案") }
        tap("欧式雕花门")
        waitUntil { seen("编辑方案") }
        tap("置顶")
        // Pinning sets isPinned on store row 4 and relabels the card with the [置顶] prefix, which
        // the next tap has to use.
        waitUntil { server.store.schemes.first { it.id == 4L }.isPinned && seen("[置顶] 欧式雕花门") }
        tap("[置顶] 欧式雕花门")
        tap("删除方案")
        // Deletion goes ahead only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { server.store.schemes.none { it.id == 4L } && seen("新增方案") }
    }

    @Test
    fun backToTheHallKeepsItsFilters() {
        val activity = launch("13900000001", "User@1234")
        tap("中式系列")
        waitUntil { !seen("极简黑框门禁") }
        openPhotoStep(activity)
        // Two back steps lead from the photo page to the detail page and then to the hall.
        activity.click("‹ 返回方案详情")
        tap("‹ 返回方案大厅")
        waitUntil { seen("新中式铜门") }
        // The group filter chosen before leaving still hides schemes from other groups.
        assertFalse(seen("极简黑框门禁"))
    }

    @Test
    fun aSecondSubmissionAndAnEmptyQuotaAreRefused() {
        val activity = launch("13900000002", "User@1234")
        openPhotoStep(activity)
        pickPhoto(activity)
        val generate = activity.textView("开始生成")!!
        // The second click comes while the first submission is still pending, so it must be
        // refused locally with a toast.
        generate.performClick()
        generate.performClick()
        assertEquals("已经提交任务，请耐心等待效果图生成", ShadowToast.getTextOfLatestToast())
        // The server then refuses the first submission for lack of quota. No task is stored for
        // this account, and no result page is shown.
        waitUntil { ShadowToast.getTextOfLatestToast() == "剩余次数不足，请购买套餐" }
        assertTrue(server.store.tasks.none { it.userId == 5L })
        assertFalse(activity.hasText("生成完成"))
    }
}
