/*
 * Runs the app in one activity: it restores saved tokens, opens login or home, and sends system
 * callbacks to the class's other methods. Its fields hold shared mutable state (user, scheme
 * selections, upload lists, camera session) that those methods read and write directly. Pausing or
 * rotating releases the camera. A resume or a delayed runnable rebuilds it only while capture is
 * still flagged open. The top-level request codes link each launched intent or permission prompt
 * back to its branch in the result handlers.
 */
package com.cybevel.imagestudio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File

/**
 * Both result handlers dispatch on these codes, so each value must stay distinct.
 */
const val REQ_PICK = 101

const val REQ_CAMERA_PERMISSION = 102

const val REQ_SCHEME_COVER = 103

const val REQ_SCHEME_PREVIEW = 104

const val REQ_SCHEME_PRIVATE = 105

const val REQ_AVATAR = 106

const val REQ_AVATAR_CAMERA = 107

const val REQ_AVATAR_CAMERA_PERMISSION = 108

const val NAV_TASKS = "tasks"

const val NAV_SCHEMES = "schemes"

const val NAV_PROFILE = "profile"

/**
 * Shared palette as opaque ARGB ints built by Color.rgb.
 */
val bg = Color.rgb(246, 250, 249)

val card = Color.WHITE

val textPrimary = Color.rgb(31, 48, 66)

val muted = Color.rgb(116, 132, 145)

val green = Color.rgb(25, 188, 180)

val greenDark = Color.rgb(11, 151, 154)

val greenSoft = Color.rgb(226, 248, 246)

val surface = Color.rgb(244, 248, 248)

val border = Color.rgb(218, 230, 229)

val errorRed = Color.rgb(220, 67, 67)

const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

class MainActivity : ComponentActivity() {
    // The server's address may be set with -Dimagestudio.api (runs and tests use the local stand-in).
    internal val api = System.getProperty("imagestudio.api")?.let { ApiClient(it) } ?: ApiClient()
    /**
     * Assigned first in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var prefs: SharedPreferences
    internal lateinit var root: LinearLayout
    internal var captcha: Captcha? = null
    internal var restoreSchemeHall: (() -> Unit)? = null
    internal var selectedScheme: Scheme? = null
    internal var selectedSchemeImageUrl: String? = null
    internal var selectedFile: File? = null
    internal var currentUser: User? = null
    internal var openUserRow: View? = null
    internal var openUserActions: View? = null
    internal var policyOverlay: View? = null
    /**
     * With capture open and no rebuild queued, onResume takes null here to mean the camera must be
     * rebuilt.
     */
    internal var activeCamera: ProcessCameraProvider? = null
    /**
     * Read by onResume, the rotation rebuild and back handling to decide whether capture must be
     * restored or closed.
     */
    internal var cameraCaptureOpen = false
    internal var cameraSessionGeneration = 0L
    /**
     * Holds the rotation rebuild posted in onConfigurationChanged, so onPause or another rotation
     * can cancel it and onResume does not start a second camera alongside it.
     */
    internal var pendingCameraRebuild: Runnable? = null
    internal val schemeCoverUploads = mutableListOf<SchemeUploadEntry>()
    internal val schemePreviewUploads = mutableListOf<SchemeUploadEntry>()
    internal val schemePrivateUploads = mutableListOf<SchemeUploadEntry>()
    internal var refreshSchemeUploadViews: (() -> Unit)? = null
    internal var taskAutoRefreshInFlight = false
    internal var taskLastAutoRefreshAt = 0L
    internal var schemeAutoRefreshInFlight = false
    internal var schemeLastAutoRefreshAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tokens persist in the private "cybevel" preferences and reach the client before any
        // screen is shown.
        prefs = getSharedPreferences("cybevel", MODE_PRIVATE)
        api.token = prefs.getString("token", null)
        api.refreshToken = prefs.getString("refreshToken", null)
        // The client calls this after refreshing tokens, so the new pair survives a restart.
        api.onTokensRefreshed = { token, refreshToken ->
            prefs.edit().putString("token", token).putString("refreshToken", refreshToken).apply()
        }
        applyLightSystemBars()
        // A null or blank token goes to login; otherwise the stored session is reused and home
        // loads.
        if (api.token.isNullOrBlank()) showLogin() else loadHome()
    }

    override fun onResume() {
        super.onResume()
        handleWechatPayResume()
        // All three checks must hold: capture open, camera released by onPause, and no rotation
        // rebuild queued.
        if (cameraCaptureOpen && activeCamera == null && pendingCameraRebuild == null) {
            showReferenceCamera()
        }
    }

    override fun onPause() {
        // Cancelled first so a queued rebuild cannot bind the camera after the pause.
        cancelPendingCameraRebuild()
        releaseActiveCamera()
        super.onPause()
    }

    override fun onDestroy() {
        releaseActiveCamera()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (cameraCaptureOpen) {
            cancelPendingCameraRebuild()
            releaseActiveCamera()
            // The camera is dropped and a placeholder shown at once; the rebuild follows 220 ms
            // later.
            showCameraRotationPlaceholder()
            // Captured now so the rebuild uses the orientation from this change.
            val targetLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            val rebuild = Runnable {
                // Cleared on entry so onResume no longer sees a pending rebuild.
                pendingCameraRebuild = null
                // Rechecked because capture may have been closed during the delay.
                if (cameraCaptureOpen) showReferenceCamera(targetLandscape)
            }
            pendingCameraRebuild = rebuild
            window.decorView.postDelayed(rebuild, 220)
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        // Back closes the policy overlay first, then the camera, and only then falls through to
        // default handling.
        when {
            policyOverlay != null -> closePolicyOverlay()
            cameraCaptureOpen -> closeReferenceCamera()
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // A pick without a content URI in data.data is dropped without notice.
            REQ_PICK -> data?.data?.let { setPickedFile(it) }
            REQ_SCHEME_PRIVATE -> data?.let { handleSchemeImageSelection(it, true) }
            REQ_SCHEME_COVER -> data?.let { handleSchemeImageSelection(it, "cover") }
            REQ_SCHEME_PREVIEW -> data?.let { handleSchemeImageSelection(it, false) }
            REQ_AVATAR -> data?.data?.let { uploadSelectedAvatar(it) }
            // The camera returns a small thumbnail Bitmap under the "data" extra; anything else
            // fails the as? cast and is ignored.
            REQ_AVATAR_CAMERA -> {
                (data?.extras?.get("data") as? Bitmap)?.let { uploadCapturedAvatar(it) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_AVATAR_CAMERA_PERMISSION) {
            // Rereads the permission instead of grantResults, which can be empty when the request
            // is interrupted.
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchAvatarCamera()
            } else {
                toast("需要相机权限才能拍摄头像")
            }
            // Returns so an avatar request never reaches the reference-camera branch.
            return
        }
        if (requestCode != REQ_CAMERA_PERMISSION) return
        val cameraGranted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        // Above API 28 write-storage permission is not needed and counts as granted; on 28 and
        // below it must be granted.
        val storageGranted = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (cameraGranted && storageGranted) {
            // The first-use tip, when needed, is shown before the camera opens.
            showCameraFirstUseTipIfNeeded { showReferenceCamera() }
        } else {
            toast("需要相机和相册权限才能拍照并保存照片")
        }
    }

}
