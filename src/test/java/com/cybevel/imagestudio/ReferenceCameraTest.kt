/*
 * Covers the in-app back camera opened from the photo step, with the provider and capture replaced
 * by stubcamera shadows. MainActivity.permissionsGranted grants CAMERA and feeds the result
 * straight to onRequestPermissionsResult, so the camera path starts without tapping through the
 * pages. openCamera also accepts the first-use tip if it is showing, then waits for activeCamera.
 * page() returns the content view's first child. Tests compare it by identity to prove that
 * closing the camera restores the same page object. NoCameraTest runs without the shadows and
 * expects opening to fail.
 */
package com.cybevel.imagestudio

import android.Manifest
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubcamera.ShadowBackCameraCapture
import stubcamera.ShadowBackCameraProvider

private fun MainActivity.page(): View = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** The photo step's camera button ends here once the permissions are granted. */
private fun MainActivity.permissionsGranted() {
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    // A result of 0 is PackageManager.PERMISSION_GRANTED.
    onRequestPermissionsResult(REQ_CAMERA_PERMISSION, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
}

private fun AppTestSupport.openCamera(activity: MainActivity) {
    activity.permissionsGranted()
    // The tip shows only on first use, so each step of this chain is optional and a later open
    // goes straight on.
    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
    waitUntil { activity.activeCamera != null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBackCameraProvider::class, ShadowBackCameraCapture::class])
class ReferenceCameraTest : AppTestSupport() {
    @Test
    fun firstUseTipShowsOnceThenOpensTheCamera() {
        val activity = launch("13900000001", "User@1234")
        activity.permissionsGranted()
        // Until the tip is accepted, the camera stays closed.
        assertFalse(activity.cameraCaptureOpen)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(activity.cameraCaptureOpen)
        activity.click("关闭")
        // The second time there is no tip: the camera opens directly, and only one dialog was ever
        // shown.
        activity.permissionsGranted()
        assertTrue(activity.cameraCaptureOpen)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun closeButtonAndBackReturnToThePageUnder() {
        val activity = launch("13900000001", "User@1234")
        val under = activity.page()
        openCamera(activity)
        activity.click("关闭")
        // The close button must restore the very page object that was under the camera and release
        // it.
        assertSame(under, activity.page())
        assertFalse(activity.cameraCaptureOpen)
        assertNull(activity.activeCamera)
        openCamera(activity)
        activity.onBackPressed()
        assertSame(under, activity.page())
        assertFalse(activity.cameraCaptureOpen)
    }

    @Test
    fun pauseReleasesAndResumeReopens() {
        val activity = launch("13900000001", "User@1234")
        openCamera(activity)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        // Pausing releases the camera but keeps the capture screen, so resume can bind again.
        assertNull(activity.activeCamera)
        assertTrue(activity.cameraCaptureOpen)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
        waitUntil { activity.activeCamera != null }
    }

    @Test
    fun rotationShowsPlaceholderThenRebuildsAfterTheDelay() {
        val activity = launch("13900000001", "User@1234")
        val under = activity.page()
        openCamera(activity)
        // A landscape configuration first shows the placeholder with no bound camera.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(activity.hasText("正在调整相机方向"))
        assertNull(activity.activeCamera)
        // Advancing the main looper by 220 ms runs the delayed rebuild of the capture screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(220))
        assertTrue(activity.hasText("拍照"))
        waitUntil { activity.activeCamera != null }
        activity.click("关闭")
        // After rebuilding, closing must still return the original page.
        assertSame(under, activity.page())
    }

    @Test
    fun callbacksOfAClosedSessionDoNothing() {
        val activity = launch("13900000001", "User@1234")
        val under = activity.page()
        openCamera(activity)
        activity.click("关闭")
        // Closed before the provider answers: the answer binds nothing.
        activity.permissionsGranted()
        // Back is pressed straight after the grant, before the camera is bound.
        activity.onBackPressed()
        settle()
        assertNull(activity.activeCamera)
        assertSame(under, activity.page())
        // A shot that finishes after close is dropped.
        openCamera(activity)
        // The shot is started and the session is closed at once.
        activity.textView("拍照")!!.performClick()
        activity.onBackPressed()
        settle()
        assertNull(activity.selectedFile)
        assertSame(under, activity.page())
    }

    @Test
    fun shotIsHandedOnAsThePickedPhoto() {
        val activity = launch("13900000001", "User@1234")
        openCamera(activity)
        activity.click("拍照")
        // The shot is copied into the cache in the background once the camera has closed.
        waitUntil { !activity.cameraCaptureOpen && activity.selectedFile != null }
        // The copied shot must be a non-empty file, and the camera must be released.
        assertTrue(activity.selectedFile!!.length() > 0)
        assertNull(activity.activeCamera)
    }
}

@RunWith(RobolectricTestRunner::class)
class NoCameraTest : AppTestSupport() {
    @Test
    fun withoutACameraItSaysSoAndCloses() {
        val activity = launch("13900000001", "User@1234")
        val under = activity.page()
        activity.permissionsGranted()
        // Without the camera shadows, accepting the tip must end with the capture screen closed, a
        // toast pointing to the gallery, and the original page back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !activity.cameraCaptureOpen }
        assertEquals("无法打开相机，请从相册选择照片", ShadowToast.getTextOfLatestToast())
        assertSame(under, activity.page())
        assertNull(activity.activeCamera)
    }
}
