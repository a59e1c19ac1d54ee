package com.cybevel.imagestudio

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
