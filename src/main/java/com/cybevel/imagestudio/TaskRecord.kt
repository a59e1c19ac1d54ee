/*
 * Immutable task snapshot: IDs, optional owner and skill, a status string with optional error, and
 * results.
 */
package com.cybevel.imagestudio

data class TaskRecord(
    val id: String,
    val taskNumber: String,
    val userId: Long?,
    val username: String?,
    val skillName: String?,
    val originalFilename: String?,
    val status: String,
    val errorMsg: String?,
    val createdAt: String?,
    val hdUnlocked: Boolean,
    val resultUrls: List<String>,
    val resultCount: Int,
)
