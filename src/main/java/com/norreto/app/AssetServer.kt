package com.norreto.app

import android.content.res.AssetManager
import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Serves the bundled site from the APK's assets instead of the network. [WebAssets] decides what
 * each request maps to; a missing asset answers 404 and a refused request answers 403.
 */
class AssetServer(private val assets: AssetManager) {

    /**
     * Any asset the request maps to is opened from the APK; nothing here falls through to the
     * network.
     */
    fun serve(r: WebResourceRequest): WebResourceResponse =
        when (val a = WebAssets.answer(r.method, r.url.scheme, r.url.host, r.url.path)) {
            is WebAssets.File -> try {
                // AssetManager.open throws IOException for a missing asset, which answers 404
                // below.
                var body: InputStream = assets.open(a.asset)
                if (a.bodyless) {
                    // Keep the declared type, but send an empty body.
                    body.close()
                    // The opened stream is closed first so it is released before being replaced.
                    body = ByteArrayInputStream(ByteArray(0))
                }
                WebResourceResponse(a.mime, a.charset, 200, "OK", FILE_HEADERS, body)
            } catch (e: IOException) {
                empty(404, "Not Found")
            }
            WebAssets.Refused -> empty(403, "Forbidden")
        }

    private fun empty(status: Int, reason: String) = WebResourceResponse(
        "text/plain",
        "utf-8",
        status,
        reason,
        EMPTY_HEADERS,
        ByteArrayInputStream(ByteArray(0)),
    )

    companion object {
        private val FILE_HEADERS = mapOf(
            // The web view must not guess a type other than the declared one.
            "X-Content-Type-Options" to "nosniff",
            "Cache-Control" to "no-cache",
        )
        // Error answers are not stored, so a later request for the same URL is answered afresh.
        private val EMPTY_HEADERS = mapOf("Cache-Control" to "no-store")
    }

    /**
     * Serves the same assets to service-worker fetches, which do not pass through the page's
     * `WebViewClient.shouldInterceptRequest`.
     */
    class ForServiceWorkers(private val server: AssetServer) : ServiceWorkerClient() {
        override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? =
            if (Spotify.allowed(request.url.scheme, request.url.host)) {
                // Allowed hosts go to the network.
                null
            } else {
                // Every other fetch, whatever its scheme or host, gets a local answer, because
                // serve never returns null.
                server.serve(request)
            }
    }
}
