package com.cybevel.imagestudio

/**
 * One door scheme as the server lists it; the fields follow ApiClient.toSchemeList.
 */
data class Scheme(
    val id: Long,
    val name: String,
    val description: String?,
    val groupName: String?,
    val brand: String?,
    val coverUrl: String?,
    val hdCoverUrl: String?,
    val previewUrls: List<String>,
    val previewHdUrls: List<String>,
    val isPublic: Boolean,
    val tenantId: Long?,
    val ownerUserId: Long?,
    val extraPrompt: String?,
    val isActive: Boolean,
    val sortOrder: Int,
    val isPinned: Boolean,
    val pinnedAt: String?,
    val usageCount: Long,
    val privateUrls: List<String>,
    val privateHdUrls: List<String>
)

/**
 * The cover wins, then the first preview; null when neither exists.
 */
fun Scheme.bestDisplayUrl() = coverUrl ?: previewUrls.firstOrNull()

fun Scheme.cardTitle() = name.trim()

/**
 * An uploaded scheme image: the display copy and its HD original.
 */
data class SchemeUploadEntry(val displayUrl: String, val hdUrl: String)

/**
 * One row of an admin list or summary; id and status only where the server sends them.
 */
data class AdminEntry(
    val title: String,
    val subtitle: String?,
    val detail: String?,
    val id: Long? = null,
    val status: String? = null
)

/**
 * A failed call with the server's message; statusCode is the HTTP status when there was one.
 */
class ApiException(message: String, val statusCode: Int? = null) : Exception(message)
