/*
 * Immutable pairing of a tenant's numeric ID with its name.
 */
package com.cybevel.imagestudio

data class TenantOption(
    val id: Long,
    val name: String,
)
