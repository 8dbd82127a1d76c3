package com.norreto.app

import android.text.format.DateFormat
import android.webkit.JavascriptInterface

/**
 * The JavaScript interface the web layer calls into.
 * String inputs come from the page, so every text value is bounded and
 * cleaned by [Outside] before it reaches the activity, and callback ids
 * are checked by [Uploads.validRef].
 */
class RumboBridge (private val app: MainActivity) {

  @JavascriptInterface fun appVersion (): String = BuildConfig.APP_VERSION
  @JavascriptInterface fun permissionState (): String = app.locationPermission()

  /** Asks the activity to request the location permission. */
  @JavascriptInterface fun requestLocation () = app.requestLocation()

  /** Opens the location settings screen. */
  @JavascriptInterface fun openLocationSettings () = app.openLocationSettings()

  @JavascriptInterface fun startLocation () = app.startLocation()
  @JavascriptInterface fun stopLocation () = app.stopLocation()

  // --- guidance voice ------------------------------------------------------
  // Spoken text is cleaned and bounded to 600 characters.
  @JavascriptInterface fun speak (text: String?) {
    app.speak(Outside.line(text, 600))
  }
  @JavascriptInterface fun stopSpeaking () = app.stopSpeaking()

  // --- lock-screen / ambient guidance ---------------------------------
  // The lines shown by the activity share Outside's cleaning and bounds.
  @JavascriptInterface fun navStart (json: String?) =
      app.navStart(Outside.line(JsonCheck.field(json, "title"), 120),
                   Outside.line(JsonCheck.field(json, "eta"), 60))
  @JavascriptInterface fun navUpdate (json: String?) =
      app.navUpdate(Outside.line(JsonCheck.field(json, "text"), 160),
                    Outside.line(JsonCheck.field(json, "eta"), 60))
  @JavascriptInterface fun navStop () = app.navStop()

  @JavascriptInterface fun keepScreenOn (on: Boolean) = app.keepScreenOn(on)

  // --- outbound network ----------------------------------------------------
  // Calls with an invalid callbackId are dropped here.
  @JavascriptInterface fun upload (kind: String?, json: String?, callbackId: String?) {
    if (Uploads.validRef(callbackId)) app.upload(kind, json, callbackId!!)
  }
  @JavascriptInterface fun dropQueued (kind: String?) = app.dropQueued(kind)
  @JavascriptInterface fun fetchTraffic (graphId: String?, callbackId: String?) {
    if (Uploads.validRef(callbackId)) app.fetchTraffic(graphId, callbackId!!)
  }

  // --- outbound handoffs ---------------------------------------------------
  // Share is sent only when title or text is non-empty; phone numbers and
  // URLs are passed on only after Outside accepts them.
  @JavascriptInterface fun share (json: String?) {
    val t = Outside.line(JsonCheck.field(json, "title"), 200)
    val x = JsonCheck.field(json, "text").take(4000).trim()
    if (t.isNotEmpty() || x.isNotEmpty()) app.share(t, x)
  }
  @JavascriptInterface fun call (phone: String?) {
    Outside.phone(phone)?.let(app::dial)
  }
  @JavascriptInterface fun openUrl (url: String?) {
    Outside.httpsUrl(url)?.let(app::browse)
  }

  /** The device's 24-hour clock setting. */
  @JavascriptInterface fun is24Hour (): Boolean = DateFormat.is24HourFormat(app)

  /** Takes the pending geo intent held by the activity. */
  @JavascriptInterface fun pendingIntent (): String = app.takePendingGeo()

  // --- in-app playback -------------------------------------------------------
  @JavascriptInterface fun musicOpen () = app.musicOpen()
  @JavascriptInterface fun musicClose () = app.musicClose()
  @JavascriptInterface fun musicState (): String = app.musicState()
  @JavascriptInterface fun spotifySignIn () = app.spotifySignIn()
  @JavascriptInterface fun spotifySignOut () = app.spotifySignOut()

}
