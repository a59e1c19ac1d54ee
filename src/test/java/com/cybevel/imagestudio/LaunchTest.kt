/*
 * Checks the signed-out first screen: a captcha issued by the server is shown as an image, the
 * whole decor view is drawn into a PNG under target, and tapping the image fetches a captcha with
 * a different id. NATIVE graphics mode makes Canvas drawing produce real pixels for that file.
 */
package com.cybevel.imagestudio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app signed out against the stand-in and writes its first screen to target/first-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest : AppTestSupport() {

    @Test
    fun startsSignedOutOnTheSignInPageWithItsCaptcha() {
        val activity = launch()
        waitUntil { activity.captcha != null }
        assertTrue(activity.hasText("欢迎登录"))
        // The displayed captcha id must be one the server has actually issued.
        assertTrue(activity.captcha!!.captchaId in server.store.captchas)
        val image = activity.views().filterIsInstance<ImageView>().single { it.contentDescription == "验证码，点击换一张" }
        assertNotNull(image.drawable)

        val decor = activity.window.decorView
        // If no layout pass has run yet, the decor view is measured exactly to the display size
        // and laid out by hand. A zero width would make Bitmap.createBitmap throw.
        if (decor.width == 0) {
            val metrics = activity.resources.displayMetrics
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/first-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A PNG with any content proves the screen was rendered and written.
        assertTrue(file.length() > 0)

        // A tap on the image brings a new captcha.
        val first = activity.captcha!!.captchaId
        image.performClick()
        waitUntil { activity.captcha!!.captchaId != first }
    }
}
