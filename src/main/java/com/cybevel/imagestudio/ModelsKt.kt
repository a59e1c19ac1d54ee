package com.cybevel.imagestudio

/**
 * The cover wins, then the first preview; null when neither exists.
 */
fun Scheme.bestDisplayUrl() = coverUrl ?: previewUrls.firstOrNull()

fun Scheme.cardTitle() = name.trim()
