/*
 * Carries only a plan's id, name and planType, unlike PlanRecord.
 */
package com.cybevel.imagestudio

data class PlanOption(
    val id: Long,
    val name: String,
    val planType: String
)
