/*
 * A full role with an optional description and its permission records.
 */
package com.cybevel.imagestudio

data class RoleRecord(
    val id: Long,
    val name: String,
    val description: String?,
    val roleType: String,
    val permissions: List<PermissionRecord>
)
