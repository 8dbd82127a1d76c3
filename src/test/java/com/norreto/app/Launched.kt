/*
 * Test harness around a running MainActivity. PageScripts records every script the activity sends
 * into a WebView, and Launched exposes the activity, its controller, the page WebView and the
 * bridge the page sees. calls parses the recorded scripts back into page callbacks with their
 * arguments, and await polls them while running the main looper, for results produced on other
 * threads.
 */
package com.norreto.app

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script evaluated in a WebView, in order. */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    val scripts = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // The script still runs through the normal shadow, so evaluation behaves as before.
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity started as Android starts it, with what it last told its page. */
class Launched(intent: Intent? = null) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup runs create, start, resume and visible, as a launch does.
     */
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName),
    ).setup()
    val activity: MainActivity = controller.get()
    val web = Start.page(activity)
    /**
     * The same object the activity registered under the page's interface name.
     */
    val bridge = shadowOf(web).getJavascriptInterface("RumboNative") as RumboBridge

    /** The scripts evaluated in the page (with [PageScripts] in the test's shadows). */
    val scripts: List<String> get() = Shadow.extract<PageScripts>(web).scripts
    /**
     * The most recent script, or null when none has been sent.
     */
    val script: String? get() = scripts.lastOrNull()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The back key, pressed and released. */
    fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** The decoded arguments of each call of the page callback [method], oldest first. */
    fun calls(method: String): List<List<String?>> = scripts.mapNotNull { script ->
        Regex("""n\.$method\((.*)\);return 'called'""").find(script)?.let { args ->
            JsonParser.parseString("[${args.groupValues[1]}]").asJsonArray.map { if (it.isJsonNull) null else it.asString }
        }
    }

    /**
     * For a script holding n.onPermission("denied");return 'called', calls wraps the arguments in
     * brackets, parses them as a JSON array and yields ["denied"], keeping JSON null as null.
     */
    fun called(method: String): List<String?>? = calls(method).lastOrNull()

    /** Waits, running the main thread, until the page gets its [count]th call of [method] from another thread. */
    fun await(method: String, count: Int = 1): List<String?> {
        // Gives up after 15 seconds. Each round idles the main looper, looks for call number count
        // (index count - 1) and sleeps 10 ms.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            calls(method).getOrNull(count - 1)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("The page never got $method; calls: ${calls(method)}")
    }
}
