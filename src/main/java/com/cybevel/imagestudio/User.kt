/*
 * Holds one user account as an immutable record; only id and username must be given. displayName,
 * balance and remainingQuota may be null but still have to be passed, while every other field
 * falls back to null or an empty list.
 */
package com.cybevel.imagestudio

data class User(
    val id: Long, val username: String, val displayName: String?, val balance: Double?, val remainingQuota: Int?,
    val roles: List<String> = emptyList(), val userType: String? = null, val phoneNumber: String? = null,
    val status: String? = null, val tenantId: Long? = null, val tenantName: String? = null,
    val planName: String? = null, val maxUsage: Int? = null, val usedCount: Int? = null,
    val planType: String? = null, val permissions: List<String> = emptyList(),
    val avatarUrl: String? = null, val lastLoginAt: String? = null, val tenantBoundAt: String? = null,
    val createdAt: String? = null, val planId: Long? = null,
    val registrationGift: RegistrationGift? = null
)
