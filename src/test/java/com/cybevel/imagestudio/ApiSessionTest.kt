/*
 * Tests ApiClient sign-in and session refresh against the test server, which issues tokens that
 * live for one second. A correct captcha, read from server.store, signs in; a wrong one surfaces
 * the server's message and status through ApiException.
 */
package com.cybevel.imagestudio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiSessionTest : AppTestSupport(tokenLifetimeSeconds = 1) {

    @Test
    fun signsInWithCaptchaAndRefreshesAnExpiredSessionOnce() {
        val api = Robolectric.buildActivity(MainActivity::class.java).get().api
        val refreshed = mutableListOf<Pair<String, String>>()
        api.onTokensRefreshed = { token, refresh -> refreshed += token to refresh }

        val captcha = api.captcha()
        val result = api.login("admin", "Admin@123", captcha.captchaId, server.store.captchas.getValue(captcha.captchaId))
        assertEquals("SUPER_ADMIN", result.user.roles.single())

        // Sleeping past the one-second lifetime makes me() meet an expired token. It must still
        // succeed through a single refresh, reported once with the new token pair.
        Thread.sleep(1200)
        assertEquals("admin", api.me().username)
        assertEquals(listOf(api.token!! to api.refreshToken!!), refreshed)
        assertNotEquals(result.token, api.token)
    }

    @Test
    fun wrongCaptchaComesBackWithTheServersMessage() {
        val api = Robolectric.buildActivity(MainActivity::class.java).get().api
        val captcha = api.captcha()
        // Picks whichever of the two codes differs from the real one, so the guess can never
        // match.
        val wrong = if (server.store.captchas.getValue(captcha.captchaId) == "0000") "1111" else "0000"
        val error = assertThrows(ApiException::class.java) { api.login("admin", "Admin@123", captcha.captchaId, wrong) }
        assertEquals("验证码错误或已过期", error.message)
        assertEquals(400, error.statusCode)
    }
}
