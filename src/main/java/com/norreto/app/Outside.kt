/*
 * Checks strings that cross the app boundary: each function returns a cleaned value or null, and
 * callers act only on non-null results. Phone and geo checks use whole-string regex matches, and
 * the https checks parse with java.net.URI.
 */
package com.norreto.app

import java.net.URI
import java.net.URISyntaxException

/**
 * What may leave the app, or come into it from another app: text lines, phone numbers, https
 * links and geo: points are checked here before the activity acts on them.
 */
object Outside {

    /** Digits, an optional leading '+', and the separators people write between them. */
    private val PHONE = Regex("""\+?[0-9][0-9 ().\-/]{0,30}""")

    /** `geo:lat,lng`, with optional `;…` parameters or `?…` query. */
    private val GEO = Regex("""geo:(-?[0-9]{1,3}(?:\.[0-9]+)?),(-?[0-9]{1,3}(?:\.[0-9]+)?)(?:[;?].*)?""")

    /** The text on one line (a space for each line break or tab), without control characters, trimmed and cut to [max] characters; "" for null. */
    fun line(text: String?, max: Int): String =
        (text ?: "").replace(Regex("[\r\n\t]+"), " ").filterNot { it.isISOControl() }.trim().take(max).trim()

    /** The number when it is dialable, else null. */
    fun phone(s: String?): String? {
        // Null gives null, and the surrounding spaces are dropped before matching, so " +33 1 " is
        // checked as "+33 1".
        val p = s?.trim() ?: return null
        // The whole string must fit the pattern: a digit right after the optional '+', then at
        // most 30 more characters, so "call me" fails.
        return if (PHONE.matches(p)) p else null
    }

    /** The URL when it is an absolute https URL with a host and no user info, else null. */
    fun httpsUrl(s: String?): String? =
        if (httpsUri(s)?.host.isNullOrEmpty()) null else s

    /** [s] parsed, when it is an https URI of at most 2048 characters with no user info, else null. */
    fun httpsUri(s: String?): URI? {
        // The length cap runs before parsing, so overlong text is never parsed.
        if (s == null || s.length > 2048) return null
        val u = try {
            URI(s)
        } catch (e: URISyntaxException) {
            return null
        }
        // A relative reference has a null scheme and fails here, as does a "javascript:" URL.
        if (!"https".equals(u.scheme, ignoreCase = true)) return null
        if (u.rawUserInfo != null) return null
        return u
    }

    /** The point of a geo: URI as `{"lat":…,"lng":…}`, or null when it is not one on Earth. */
    fun geo(dataString: String?): String? {
        // matchEntire requires the whole string; the optional tail allows ";…" parameters or a
        // "?z=12" query.
        val m = GEO.matchEntire(dataString ?: return null) ?: return null
        val lat = m.groupValues[1].toDouble()
        val lng = m.groupValues[2].toDouble()
        // The pattern accepts three-digit numbers, so "geo:95,4" parses and is rejected only here.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return JsonText.Obj().num("lat", lat).num("lng", lng).toString()
    }
}
