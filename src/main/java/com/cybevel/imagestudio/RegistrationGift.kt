/*
 * A registration gift's plan name, its quota count and its grant time, held as text.
 */
package com.cybevel.imagestudio

data class RegistrationGift(
    val planName: String,
    val quota: Int,
    val grantedAt: String
)
