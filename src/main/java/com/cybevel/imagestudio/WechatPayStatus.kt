/*
 * Holds one WeChat trade's status, payment flag and optional plan details.
 */
package com.cybevel.imagestudio

data class WechatPayStatus(
    val tradeNo: String,
    val status: String,
    val paid: Boolean,
    val planId: Long?,
    val planName: String?
)
