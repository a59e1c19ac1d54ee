/*
 * Holds one plan's full settings: usage cap, prices, active flag and optional skill; planCode and
 * registrationDefault default to null and false.
 */
package com.cybevel.imagestudio

data class PlanRecord(
    val id: Long,
    val planType: String,
    val name: String,
    val description: String?,
    val maxUsage: Int,
    val price: Double,
    val hdDownloadPrice: Double,
    val isActive: Boolean,
    val createdAt: String?,
    val skillId: Long?,
    val skillName: String?,
    val planCode: String? = null,
    val registrationDefault: Boolean = false
)
