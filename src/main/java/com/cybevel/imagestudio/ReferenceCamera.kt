package com.cybevel.imagestudio

import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Shows the shooting tip once (remembered in prefs), then goes on.
 */
internal fun MainActivity.showCameraFirstUseTipIfNeeded(next: () -> Unit) {
    if (prefs.getBoolean("cameraTipShown", false)) return next()
    AlertDialog.Builder(this)
        .setTitle("拍摄提示")
        .setMessage("请将门洞完整放入取景框，保持手机平稳后点击拍照。")
        .setPositiveButton("知道了") { _, _ ->
            prefs.edit().putBoolean("cameraTipShown", true).apply()
            next()
        }
        .show()
}

/**
 * A black full-screen page whose tag is the page under the camera (carried on while the camera
 * is open), so closing can return to it.
 */
private fun MainActivity.cameraPage(): FrameLayout {
    val current = currentPage()
    return FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
        tag = if (cameraCaptureOpen) current?.tag else current
        setContentView(this)
    }
}

/**
 * Opens the full-screen camera over the photo step; a shot goes back to it as the picked photo.
 * Every open and close bumps cameraSessionGeneration, so callbacks of an older session do nothing.
 */
internal fun MainActivity.showReferenceCamera(targetLandscape: Boolean? = null) {
    val page = cameraPage()
    cameraCaptureOpen = true
    val generation = ++cameraSessionGeneration
    val preview = PreviewView(this)
    page.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    val shutter = Button(this).apply { text = "拍照" }
    page.addView(shutter, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(32) })
    page.addView(Button(this).apply {
        text = "关闭"
        setOnClickListener { closeReferenceCamera() }
    }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(dp(16), dp(16), 0, 0) })
    @Suppress("DEPRECATION")
    val rotation = when (targetLandscape) {
        true -> Surface.ROTATION_90
        false -> Surface.ROTATION_0
        null -> windowManager.defaultDisplay.rotation
    }
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
        if (generation != cameraSessionGeneration) return@addListener
        try {
            val provider = future.get()
            val capture = ImageCapture.Builder().setTargetRotation(rotation).build()
            val usePreview = Preview.Builder().setTargetRotation(rotation).build()
            usePreview.setSurfaceProvider(preview.surfaceProvider)
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, usePreview, capture)
            activeCamera = provider
            shutter.setOnClickListener { takeReferencePhoto(capture, generation) }
        } catch (_: Exception) {
            // No usable camera (the provider failed or there is no back camera).
            toast("无法打开相机，请从相册选择照片")
            closeReferenceCamera()
        }
    }, ContextCompat.getMainExecutor(this))
}

private fun MainActivity.takeReferencePhoto(capture: ImageCapture, generation: Long) {
    val file = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(this),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                if (generation != cameraSessionGeneration) return
                closeReferenceCamera()
                setPickedFile(Uri.fromFile(file))
            }

            override fun onError(exception: ImageCaptureException) {
                if (generation == cameraSessionGeneration) toast("拍照失败，请重试")
            }
        })
}

/**
 * Closes the camera and shows the page that was under it again.
 */
internal fun MainActivity.closeReferenceCamera() {
    cameraSessionGeneration++
    cameraCaptureOpen = false
    cancelPendingCameraRebuild()
    releaseActiveCamera()
    val current = currentPage()
    (current?.tag as? View)?.let { setContentView(it) }
}

/**
 * Stands in for the preview while a rotation waits for its rebuild.
 */
internal fun MainActivity.showCameraRotationPlaceholder() {
    cameraPage().addView(TextView(this).apply {
        text = "正在调整相机方向…"
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
}

/**
 * Drops a queued rotation rebuild, so it cannot reopen the camera.
 */
internal fun MainActivity.cancelPendingCameraRebuild() {
    pendingCameraRebuild?.let { window.decorView.removeCallbacks(it) }
    pendingCameraRebuild = null
}

/**
 * Unbinds every use case and forgets the provider; cameraCaptureOpen stays as it is, so resume
 * can reopen the camera.
 */
internal fun MainActivity.releaseActiveCamera() {
    activeCamera?.unbindAll()
    activeCamera = null
}
