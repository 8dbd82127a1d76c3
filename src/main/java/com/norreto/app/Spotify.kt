package com.norreto.app

import java.util.Locale

/**
 * Host rules, player URL checks, cookie handling and movement check for the in-app Spotify player.
 */
object Spotify {

  /** Host suffixes the WebView may load. */
  val DOMAINS: List<String> = listOf("spotify.com", "scdn.co", "spotifycdn.com")

  /** The host of the embed player. */
  private const val PLAYER_HOST = "open.spotify.com"

  const val SIGN_IN_COOKIE: String = "sp_dc"

  /** The login page, continuing to the player root. */
  const val LOGIN: String = "https://accounts.spotify.com/login?continue=https%3A%2F%2Fopen.spotify.com%2F"

  /** Origins returned by [origins]. */
  val SITES: List<String> = listOf(
    "https://$PLAYER_HOST",
    "https://accounts.spotify.com",
    "https://www.spotify.com",
    "https://spotify.com"
  )

  /** The player root. */
  const val HOME = "https://$PLAYER_HOST/"

  /** Minimum speed in metres per second that counts as moving. */
  const val MOVING_MPS = 2.5

  /** Readings older than this many milliseconds do not count as moving. */
  const val FRESH_MS = 15_000L

  /** Navigation outcome: load in the WebView, hand to the browser, or refuse. */
  enum class Go { STAY, BROWSER, REFUSE }

  /**
   * Allowed hosts stay in the WebView; any other https main-frame navigation from a user gesture,
   * not a redirect, goes to the browser; everything else is refused.
   */
  fun navigate(scheme: String?, host: String?, mainFrame: Boolean, gesture: Boolean, redirect: Boolean): Go =
    when {
      allowed(scheme, host) -> Go.STAY
      !mainFrame -> Go.REFUSE
      redirect -> Go.REFUSE
      !gesture -> Go.REFUSE
      !"https".equals(scheme, ignoreCase = true) -> Go.REFUSE
      host.isNullOrEmpty() -> Go.REFUSE
      host.equals(WebAssets.HOST, ignoreCase = true) -> Go.REFUSE   // the app's own asset host is never sent out
      else -> Go.BROWSER
    }

  fun allowed(scheme: String?, host: String?): Boolean =
    "https".equals(scheme, ignoreCase = true) && hostAllowed(host)

  /** Lowercase ASCII letters, digits, '-' and '.' only, and the host must be one of [DOMAINS] or below it. */
  fun hostAllowed(host: String?): Boolean {
    if (host == null) return false
    val h = host.lowercase(Locale.ROOT).removeSuffix(".")
    if (h.isEmpty() || h.length > 253 || h.startsWith(".") || h.contains("..")) return false
    if (!h.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '.' }) return false
    return DOMAINS.any { h == it || h.endsWith(".$it") }
  }

  private val PLAYABLE = setOf("track", "album", "playlist", "artist", "episode", "show")
  private val ID = Regex("[0-9A-Za-z]{22}")
  private val NAME = Regex("[A-Za-z0-9_.-]{1,128}")

  /** True only for an exact embed player URL without query or fragment. */
  fun isPlayer(url: String?): Boolean {
    val u = parse(url) ?: return false
    val s = u.segments
    return u.query == null && u.fragment == null &&
      s.size == 3 && s[0] == "embed" && s[1] in PLAYABLE && ID.matches(s[2]) &&
      url == HOME + s.joinToString("/")   // the URL must equal its rebuilt form exactly
  }

  /**
   * Maps a content URL, optionally with a leading intl-xx or intl-xx-yy segment, to its embed player URL,
   * or null when it is not a playable item.
   */
  fun playerFor(url: String?): String? {
    val u = parse(url) ?: return null
    val segs = u.segments.toMutableList()
    if (segs.isNotEmpty() && segs[0].matches(Regex("intl-[a-z]{2}(-[a-z]{2})?"))) segs.removeAt(0)
    if (segs.size < 2) return null
    val (type, id) = segs[0] to segs[1]
    return if (type in PLAYABLE && ID.matches(id)) "${HOME}embed/$type/$id" else null
  }


  private class Parsed(val segments: List<String>, val query: String?, val fragment: String?)

  /** Only a parseable https URL on the player host, with no userinfo and no explicit port. */
  private fun parse(url: String?): Parsed? {
    val u = Outside.httpsUri(url) ?: return null
    if (!PLAYER_HOST.equals(u.host, ignoreCase = true)) return null
    if (u.port != -1) return null
    val path = u.rawPath ?: return null
    val segs = path.split('/').filter { it.isNotEmpty() }
    return Parsed(segs, u.rawQuery, u.rawFragment)
  }

  /** The cookie names in a Cookie header that match [NAME]. */
  fun cookieNames(header: String?): Set<String> =
    (header ?: "")
      .split(';')
      .map { it.substringBefore('=').trim() }
      .filter { NAME.matches(it) }
      .toSet()

  fun signedIn(header: String?): Boolean = SIGN_IN_COOKIE in cookieNames(header)

  /** Expiring Set-Cookie values for each valid name, host-only and for .spotify.com. */
  fun expiries(names: Set<String>): List<String> =
    names.filter { NAME.matches(it) }.sorted().flatMap { n ->
      listOf("$n=; Max-Age=0; Path=/; Secure",
        "$n=; Max-Age=0; Path=/; Secure; Domain=.spotify.com")
    }

  fun origins(): List<String> = SITES

  /** Moving when a finite speed of at least [MOVING_MPS] is no older than [FRESH_MS]. */
  fun moving(speedMps: Double?, ageMs: Long): Boolean =
    speedMps != null && speedMps.isFinite() &&
      speedMps >= MOVING_MPS && ageMs in 0..FRESH_MS

  /** The player's state as a JSON object. */
  fun state(open: Boolean, expanded: Boolean, signedIn: Boolean, moving: Boolean): String =
    JsonText.Obj().bool("open", open).bool("expanded", expanded)
      .bool("signedIn", signedIn).bool("moving", moving).toString()
}
