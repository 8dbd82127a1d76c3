/*
 * Command-line probe that starts MainActivity the way a launcher or a VIEW link would and reports
 * the result. main puts the optional link into a system property and runs launch as a JUnit test
 * under Robolectric. launch resolves the intent, builds the activity, finds its WebView and asks
 * the WebView's client for the loaded URL, as a page load would. The exit code is 0 only when the
 * run succeeds.
 */
package com.norreto.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start command: MainActivity launched under Robolectric as Android launches it, by its
 * launcher intent or, given a link (`geo:…`), by a VIEW intent for it. Prints the URL the WebView
 * was given and what the asset server answers for it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty(LINK).orEmpty()
        val intent = if (link.isBlank()) {
            // The app must declare a launcher activity; otherwise !! fails the run.
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            // Limited to this package, so only this app's intent filters are matched.
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        }
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        println("Intent: $intent")
        println("Android opens: ${target ?: "nothing"}")
        // When the link resolves elsewhere or nowhere, nothing is launched and the run still
        // succeeds.
        if (target != MainActivity::class.java.name) return
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // page takes the content frame, then its first child frame, then that frame's first child,
        // so changing this view nesting breaks the probe and the tests that use it.
        val web = page(activity)
        val url = shadowOf(web).lastLoadedUrl
        println("WebView loads: $url")
        // A null answer from the client fails the run through !!.
        val answer = web.webViewClient.shouldInterceptRequest(web, PageRequest(url))!!
        println("Asset server answers: ${answer.statusCode} ${answer.reasonPhrase} ${answer.mimeType}")
        // Prints only the first 400 characters of the body.
        println(answer.data.bufferedReader().readText().take(400))
        if (link.isNotBlank()) println("Held for the page (pendingIntent): ${RumboBridge(activity).pendingIntent()}")
    }

    companion object {
        private const val LINK = "rumbo.link"

        /** The WebView MainActivity shows the page in. */
        fun page(activity: MainActivity): WebView =
            (activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout)
                .getChildAt(0) as WebView

        @JvmStatic
        fun main(args: Array<String>) {
            // Passed as a property because JUnit builds the test class itself and takes no
            // arguments.
            System.setProperty(LINK, args.firstOrNull().orEmpty())
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** A request as the WebView makes it, for the asset server. */
class PageRequest(url: String, private val method: String = "GET") : WebResourceRequest {
    private val uri = Uri.parse(url)

    override fun getUrl(): Uri = uri
    /**
     * Fixed answers describe a plain top-level load with no headers; tests that need a gesture
     * override hasGesture.
     */
    override fun isForMainFrame(): Boolean = true
    override fun isRedirect(): Boolean = false
    override fun hasGesture(): Boolean = false
    override fun getMethod(): String = method
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
