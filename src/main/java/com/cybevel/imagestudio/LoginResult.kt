/*
 * Bundles the access token, refresh token and user a login returns.
 */
package com.cybevel.imagestudio

data class LoginResult(val token: String, val refreshToken: String, val user: User)
