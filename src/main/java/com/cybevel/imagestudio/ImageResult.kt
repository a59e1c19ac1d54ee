/*
 * Holds one image result with its URLs, status and HD-unlock flag.
 */
package com.cybevel.imagestudio

data class ImageResult(
    val id: String,
    val taskNumber: String,
    val schemeName: String?,
    val resultUrls: List<String>,
    val status: String,
    val hdUnlocked: Boolean,
)
