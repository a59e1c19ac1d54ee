/*
 * Immutable value that groups a trade number, app-payment request fields, and a plan's id, name
 * and amount.
 */
package com.cybevel.imagestudio

/**
 * As a data class, equals, hashCode and copy cover all eleven constructor fields.
 */
data class WechatAppPayOrder(
    val tradeNo: String,
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: String,
    val sign: String,
    val planId: Long,
    val planName: String,
    val amount: Double
)
