/*
 * Resolves a request to a bundled asset in stages: answer refuses any other scheme or host, treats
 * a null method as GET, hands the path to assetFor, then picks the MIME type by extension and a
 * utf-8 charset for text types. The result is Refused or a File naming the asset under ROOT, with
 * bodyless set for HEAD.
 */
package com.norreto.app

/**
 * Exact-origin, read-only resolver for the bundled web assets: GET and HEAD
 * requests on the app's asset origin map to files under [ROOT]; everything else
 * is refused.
 */
object WebAssets {
    sealed class Answer
    /**
     * charset is non-null only for types that isText accepts; bodyless marks a HEAD request.
     */
    data class File(val asset: String, val mime: String, val charset: String?, val bodyless: Boolean) : Answer()
    object Refused : Answer()

    const val HOST = "appassets.androidplatform.net"
    const val ORIGIN = "https://$HOST"
    const val ROOT = "web"
    const val START_URL = "$ORIGIN/index.html"
    private const val MAX_PATH = 512

    private val MIME = mapOf(
        "html" to "text/html", "htm" to "text/html", "css" to "text/css",
        "mjs" to "text/javascript", "js" to "text/javascript", "json" to "application/json",
        "webmanifest" to "application/manifest+json", "pbf" to "application/x-protobuf",
        "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg", "webp" to "image/webp", "gif" to "image/gif",
        "ico" to "image/x-icon", "woff2" to "font/woff2", "woff" to "font/woff",
        "ttf" to "font/ttf", "otf" to "font/otf", "txt" to "text/plain",
        "md" to "text/markdown", "xml" to "application/xml", "wasm" to "application/wasm",
        "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "oga" to "audio/ogg",
        "wav" to "audio/wav", "m4a" to "audio/mp4",
    )

    /**
     * Both comparisons ignore case, and a null scheme or host fails them.
     */
    fun isOurs(scheme: String?, host: String?): Boolean =
        scheme.equals("https", true) && host.equals(HOST, true)

    fun answer(method: String?, scheme: String?, host: String?, path: String?): Answer {
        if (!isOurs(scheme, host)) return Refused
        val m = (method ?: "GET").uppercase()
        if (m != "GET" && m != "HEAD") return Refused
        val asset = assetFor(path) ?: return Refused
        val mime = mimeFor(asset)
        return File(asset, mime, if (isText(mime)) "utf-8" else null, m == "HEAD")
    }

    /** The asset for a request path, or null when the path is too long or has an
     *  empty or dot-leading segment, a backslash or a control character. */
    fun assetFor(path: String?): String? {
        var p = path ?: ""
        if (p.isEmpty()) p = "/"
        // A null, empty or bare "/" path serves index.html.
        if (p == "/") p = "/index.html"
        if (!p.startsWith("/") || p.length > MAX_PATH) return null
        val rel = p.substring(1)
        for (seg in rel.split('/')) {
            // Empty segments refuse doubled or trailing slashes, such as "/a//b"; a dot-leading
            // segment covers ".", ".." and hidden files.
            if (seg.isEmpty() || seg == "." || seg == ".." || seg.startsWith(".")) return null
            if (seg.any { it == '\\' || it < ' ' || it == '\u007f' }) return null
        }
        return "$ROOT/$rel"
    }

    fun mimeFor(name: String): String {
        val slash = name.substringAfterLast('/')
        // Only the last segment is searched, so "web/v1.2/app" has no extension and gets
        // octet-stream, while "Logo.PNG" lowercases to png.
        val ext = if ('.' in slash) slash.substringAfterLast('.').lowercase() else ""
        return MIME[ext] ?: "application/octet-stream"
    }

    fun isText(mime: String): Boolean = mime.startsWith("text/") ||
            mime == "application/json" || mime == "application/manifest+json" ||
            mime == "image/svg+xml" || mime == "application/xml"
}
