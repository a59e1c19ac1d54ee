/*
 * Immutable skill value pairing a name and prompt template with optional metadata.
 */
package com.cybevel.imagestudio

data class SkillRecord(
    val id: Long,
    val name: String,
    val description: String?,
    val promptTemplate: String,
    val coverUrl: String?,
    val isActive: Boolean,
    val createdAt: String?,
)
