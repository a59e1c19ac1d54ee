/*
 * A role summary holding its id, name and role type string.
 */
package com.cybevel.imagestudio

data class RoleOption(
    val id: Long,
    val name: String,
    val roleType: String
)
