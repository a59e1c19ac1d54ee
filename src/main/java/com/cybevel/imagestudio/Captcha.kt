/*
 * Immutable pairing of a captcha identifier with its image string, with generated value-based
 * equality.
 */
package com.cybevel.imagestudio

data class Captcha(
    val captchaId: String,
    val imageBase64: String
)
