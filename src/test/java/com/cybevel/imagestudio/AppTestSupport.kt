package com.cybevel.imagestudio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import sun.misc.Unsafe

/**
 * Starts the stand-in server for each test and points the app at it, as a run does.
 */
abstract class AppTestSupport(private val tokenLifetimeSeconds: Long = 7200) {
    lateinit var server: StubServer
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun startServer() {
        allowPatch()
        reviveComposeDispatcher()
        server = StubServer(0, tokenLifetimeSeconds).start()
        System.setProperty("imagestudio.api", server.baseUrl)
    }

    @After
    fun stopServer() {
        controller?.pause()?.stop()?.destroy()
        // Let the work the closed pages left (Compose's main-thread dispatches among it) run now:
        // a dispatch dropped when the looper is reset for the next test would stall Compose there.
        settle(200)
        server.stop()
        System.clearProperty("imagestudio.api")
        GenerationSubmissionGuard.finish()
    }

    /** The test host's (JDK's) HttpURLConnection refuses PATCH, which Android's sends; let it through. */
    private fun allowPatch() {
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    /**
     * Compose's main-thread dispatcher lives as long as the process, but Robolectric clears the main
     * looper between tests; a dispatch dropped there leaves it marked as scheduled, and Compose would
     * stall in every later test. Clear the marks and dispatch once, which runs anything queued.
     */
    private fun reviveComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Signs in through the stand-in (as the sign-in page does) and stores the tokens where MainActivity reads them. */
    fun launch(username: String? = null, password: String? = null): MainActivity {
        val built = Robolectric.buildActivity(MainActivity::class.java)
        controller = built
        if (username != null) {
            val api = ApiClient(server.baseUrl)
            val captcha = api.captcha()
            val result = api.login(username, password!!, captcha.captchaId, server.store.captchas.getValue(captcha.captchaId))
            built.get().getSharedPreferences("cybevel", android.content.Context.MODE_PRIVATE).edit()
                .putString("token", result.token).putString("refreshToken", result.refreshToken).commit()
        }
        // A signed-in start loads the scheme hall in the background; wait for it so it cannot
        // replace the page a test opens next.
        return built.setup().get().also { activity ->
            if (username != null) waitUntil { activity.restoreSchemeHall != null } else settle()
        }
    }

    /** Runs the main looper until [done] holds, letting background threads finish their calls. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Lets posted work and short background calls finish. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun MainActivity.views(): List<View> {
        val out = mutableListOf<View>()
        fun walk(view: View) {
            out += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(window.decorView)
        return out
    }

    fun MainActivity.textView(text: String): TextView? =
        views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    fun MainActivity.hasText(text: String) = views().filterIsInstance<TextView>().any { it.text.toString().contains(text) }

    fun MainActivity.click(text: String) {
        val view = textView(text) ?: throw AssertionError("no view with text $text")
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
