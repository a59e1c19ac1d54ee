/*
 * Holds one permission's id, code, name, optional description and module.
 */
package com.cybevel.imagestudio

data class PermissionRecord(
    val id: Long,
    val code: String,
    val name: String,
    val description: String?,
    val module: String?
)
