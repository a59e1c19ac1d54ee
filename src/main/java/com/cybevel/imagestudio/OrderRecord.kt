/*
 * Holds one order: its number, buyer, plan snapshot, amount, payment method and status.
 */
package com.cybevel.imagestudio

data class OrderRecord(
    val id: Long,
    val orderNo: String,
    val username: String?,
    val phoneNumber: String?,
    val planSnapshot: String,
    val amount: Double,
    val paymentMethod: String,
    val status: String,
    val createdAt: String?
)
