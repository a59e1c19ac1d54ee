/*
 * Tests the scheme create and edit form and the server's permission check. Forms open through
 * loadCreateSchemeForm or loadEditSchemeForm and are recognised by their 方案名称 * label. Fields are
 * found by hint and buttons by exact text, and images are supplied by answering the picker intent
 * with a generated PNG. Picked images appear in schemeCoverUploads and schemePreviewUploads, and
 * the form's validation and submit read those lists. Results are checked on the rows in
 * server.store.
 */
package com.cybevel.imagestudio

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubImages

@RunWith(RobolectricTestRunner::class)
class SchemeManagementTest : AppTestSupport() {

    private fun MainActivity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * first throws if no Button has exactly this text.
     */
    private fun MainActivity.press(text: String) = views().filterIsInstance<Button>().first { it.text == text }.performClick()

    /** Presses the pick button, then answers the picker with an image file, as the gallery would. */
    private fun MainActivity.pick(button: String, color: Int) {
        press(button)
        val request = shadowOf(this).nextStartedActivityForResult
        // The colour is part of the file name, so the cover and preview picks write different
        // files.
        val file = File(cacheDir, "pick_$color.png").apply { writeBytes(StubImages.png(200, 150, color)) }
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }


    private fun openForm(activity: MainActivity, open: () -> Unit) {
        open()
        // The form is ready once its required-name label is shown.
        waitUntil { activity.hasText("方案名称 *") }
    }

    @Test
    fun createsASchemeWithPickedCoverAndPreview() {
        val activity = launch("tenant", "Tenant@123")
        openForm(activity) { loadCreateSchemeForm(activity) }
        activity.field("方案名称").setText("极简玻璃门")
        activity.field("选择或输入分组").setText("简约系列")
        activity.field("选择或输入品牌").setText("安居")
        activity.pick("选择封面图", 0x336699)
        // Each upload is awaited before the next pick, so the two picker intents do not overlap.
        waitUntil { activity.schemeCoverUploads.isNotEmpty() }
        activity.pick("添加图片", 0x993366)
        waitUntil { activity.schemePreviewUploads.isNotEmpty() }
        activity.press("新增方案")
        waitUntil { server.store.schemes.any { it.name == "极简玻璃门" } }
        val row = server.store.schemes.first { it.name == "极简玻璃门" }
        // Group and brand come from the form; the owner and tenant ids are expected to be 3 and 1
        // for this tenant account.
        assertEquals(listOf("简约系列", "安居", 3L, 1L), listOf(row.groupName, row.brand, row.ownerUserId, row.tenantId))
        // The row's HD cover must be the URL returned by the cover upload.
        assertEquals(activity.schemeCoverUploads.single().hdUrl, row.hdCoverUrl)
        assertEquals(1, row.previewUrls.size)
        // The cover's file name must be a key in the store's images.
        assertTrue(server.store.images.containsKey(row.coverUrl.substringAfterLast('/')))
    }

    @Test
    fun editsAnExistingSchemeKeepingItsImages() {
        val activity = launch("admin", "Admin@123")
        // The scheme is loaded through the admin API and passed to the edit form.
        val scheme = activity.api.adminScheme(2)!!
        openForm(activity) { activity.loadEditSchemeForm(scheme) }
        activity.field("方案名称").setText("银灰对开门 Pro")
        activity.field("数字越小越靠前").setText("9")
        activity.press("保存修改")
        val row = server.store.schemes.first { it.id == 2L }
        waitUntil { ShadowToast.showedToast("编辑方案成功") }
        assertEquals("银灰对开门 Pro", row.name)
        assertEquals(9, row.sortOrder)
        // Saving without touching the images must keep the preview URLs.
        assertEquals(scheme.previewUrls, row.previewUrls)
    }

    @Test
    fun formRequiresNameGroupBrandCoverPreviewAndNumericSortOrder() {
        val activity = launch("admin", "Admin@123")
        openForm(activity) { loadCreateSchemeForm(activity) }
        // The toast is read straight after pressing, so every check must fail before any request
        // is made.
        fun submitSays(message: String) {
            activity.press("新增方案")
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        activity.field("方案名称").setText("新方案")
        activity.field("选择或输入分组").setText("简约系列")
        // Name and group are filled but brand is not.
        submitSays("请填写方案名称、分组和品牌")
        activity.field("选择或输入品牌").setText("安居")
        submitSays("请上传封面图")
        // Entries added directly skip the picker; the messages that follow show the lists only
        // need to be non-empty.
        activity.schemeCoverUploads += SchemeUploadEntry("c", "c")
        submitSays("请至少上传一张预览图")
        activity.schemePreviewUploads += SchemeUploadEntry("p", "p")
        // An empty sort order is rejected as not an integer.
        activity.field("数字越小越靠前").setText("")
        submitSays("排序请填写整数")
        settle()
        // After all the failed submissions the store still holds 4 schemes.
        assertEquals(4, server.store.schemes.size)
    }

    @Test
    fun serverRefusesAUserWithoutThePermission() {
        val activity = launch("operator", "Operator@123")
        // The delete dialog is opened directly for scheme 1. The operator account is refused by
        // the server with 无方案管理权限, and nothing is deleted.
        activity.confirmDeleteScheme(activity.api.adminScheme(1)!!)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "无方案管理权限" }
        assertEquals(4, server.store.schemes.size)
    }
}
