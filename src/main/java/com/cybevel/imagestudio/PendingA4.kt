package com.cybevel.imagestudio

internal fun MainActivity.showReferenceCamera(targetLandscape: Boolean? = null): Unit = throw NotImplementedError("A4")

internal fun MainActivity.closeReferenceCamera(): Unit = throw NotImplementedError("A4")

internal fun MainActivity.showCameraRotationPlaceholder(): Unit = throw NotImplementedError("A4")

internal fun MainActivity.showCameraFirstUseTipIfNeeded(next: () -> Unit): Unit = throw NotImplementedError("A4")
