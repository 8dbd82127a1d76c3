/*
 * Launches the activity and checks how it hosts the page. It covers the start URL served through
 * the WebView and service-worker clients, the back-button chain, and the screen flags, insets and
 * status-bar look that the page drives. The test answers each injected script itself by invoking
 * the shadow's last evaluateJavascript callback.
 */
package com.norreto.app

import android.os.Looper
import android.view.WindowInsetsController
import android.view.WindowManager
import host.ShadowServiceWorkerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class PageTest {

    @Test
    fun launchShowsTheBundledPage() {
        val a = Launched()
        val url = shadowOf(a.web).lastLoadedUrl
        assertEquals(WebAssets.START_URL, url)
        // The client is called directly, so these statuses come from the app's own interception:
        // 404 for a missing asset and 403 for a POST.
        val page = a.web.webViewClient.shouldInterceptRequest(a.web, PageRequest(url))!!
        assertEquals(200, page.statusCode)
        assertTrue(page.data.bufferedReader().readText().contains("<title>Rumbo</title>"))
        assertEquals(404, a.web.webViewClient.shouldInterceptRequest(a.web, PageRequest("$url.missing"))!!.statusCode)
        assertEquals(403, a.web.webViewClient.shouldInterceptRequest(a.web, PageRequest(url, "POST"))!!.statusCode)
        val workers = ShadowServiceWorkerController.client()!!
        assertEquals(200, workers.shouldInterceptRequest(PageRequest("${WebAssets.ORIGIN}/"))!!.statusCode)
        // Service-worker fetches from outside the app origin also get 403.
        assertEquals(403, workers.shouldInterceptRequest(PageRequest("https://elsewhere.example/x"))!!.statusCode)
    }

    @Test
    fun backAsksThePageThenHistoryThenLeaves() {
        val a = Launched()
        // Back first asks the page through Js.BACK, and a handled reply keeps the activity open.
        a.back()
        assertEquals(Js.BACK, a.script)
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"handled\"")
        assertFalse(a.activity.isFinishing)

        shadowOf(a.web).setCanGoBack(true)
        a.back()
        // This time the page never answers, and after 1.5 s of looper time the app falls back to
        // WebView history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(1, shadowOf(a.web).goBackInvocations)

        shadowOf(a.web).setCanGoBack(false)
        // With no history and a refusal from the page, the activity finishes.
        a.back()
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"no\"")
        assertTrue(a.activity.isFinishing)
    }

    @Test
    fun backWhileNavigatingOnlyHidesTheApp() {
        val a = Launched()
        a.bridge.navStart("""{"title":"To Lyon","eta":"12:40"}""")
        // During a guide the same refusal moves the task to the back instead, so navigation keeps
        // running.
        a.back()
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"no\"")
        assertTrue(shadowOf(a.activity).isTaskMovedToBack)
        assertFalse(a.activity.isFinishing)
    }

    @Test
    fun screenAnswersThePage() {
        val a = Launched()
        a.bridge.keepScreenOn(true)
        assertTrue(a.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        a.bridge.keepScreenOn(false)
        assertEquals(0, a.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(BuildConfig.APP_VERSION, a.bridge.appVersion())
        assertEquals(android.text.format.DateFormat.is24HourFormat(a.activity), a.bridge.is24Hour())
        // Requesting insets lets the app inject the safe-area script, recognised by its --safe-t
        // variable.
        a.activity.window.decorView.rootView.requestApplyInsets()
        a.idle()
        assertTrue(a.script!!.contains("--safe-t"))

        val bars = a.activity.window.insetsController!!
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        assertEquals(light, bars.systemBarsAppearance and light)
        // After 3 s the page is asked for its theme, and a dark reply clears the light status-bar
        // appearance set at launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        assertEquals(Js.THEME, a.script)
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"dark\"")
        assertEquals(0, bars.systemBarsAppearance and light)
    }
}
