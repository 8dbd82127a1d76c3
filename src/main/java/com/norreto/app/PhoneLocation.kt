/*
 * Sends the phone's location to the page while the page wants it and the app is in front. start
 * and stop follow the page's requests through started, while pause and resume follow the activity
 * and switch only the registration tracked by listening. Each listen removes the old listener,
 * checks permission, picks providers, replays the newest cached fix and registers for one-second
 * updates on the main looper. Every fix, cached or live, goes through pass, where FixPicker
 * filters it before it becomes JSON for the sink.
 */
package com.norreto.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper

/**
 * The phone's position for the page: listens on the providers [LocationProviders] picks, passes
 * the fixes [FixPicker] accepts to the [Sink] as [FixJson].
 */
class PhoneLocation(private val context: Context, private val sink: Sink) {

    /** Where fixes and errors go, as JSON text. */
    interface Sink {
        fun fix(json: String)

        fun error(json: String)
    }

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val picker = FixPicker()
    /**
     * A single listener serves all providers, so one removeUpdates drops every registration.
     */
    private val listener = LocationListener { pass(it) }

    /** Whether the page asked for positions and has not stopped them. */
    private var started = false
    /**
     * True while updates are registered; pause clears it and leaves started true.
     */
    private var listening = false

    /** "granted", "denied" once the user has been asked and refused, else "prompt". */
    fun permission(): String = when {
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> "granted"
        // Only a refusal recorded through markAsked gives "denied"; an app that never asked
        // reports "prompt".
        prefs.getBoolean(ASKED, false) -> "denied"
        else -> "prompt"
    }

    /** Records that the permission dialog was answered. */
    fun markAsked() {
        prefs.edit().putBoolean(ASKED, true).apply()
    }

    fun start() {
        started = true
        listen()
    }

    fun stop() {
        started = false
        quiet()
        // After reset, the next start takes its first fix without comparing it to the previous
        // session.
        picker.reset()
    }

    fun pause() {
        if (started) quiet()
    }

    fun resume() {
        if (started && !listening) listen()
    }

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun listen() {
        // Removes any earlier registration, so repeated start calls never register the listener
        // twice.
        quiet()
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return sink.error(FixJson.error("permission", "Location permission is not granted"))
        }
        val present = manager.allProviders.toSet()
        // Fine permission picks gps when present, otherwise network, and coarse picks only
        // network. Coarse with no network provider gives an empty list.
        val providers = LocationProviders.choose(fine, present)
        if (providers.isEmpty()) {
            return sink.error(FixJson.error("unavailable", "No location provider on this phone"))
        }
        try {
            // The freshest fix the phone already has comes first.
            LocationProviders.cached(providers)
                .mapNotNull { p -> if (p in present) lastKnown(p) else null }
                .maxByOrNull { it.elapsedRealtimeNanos }
                ?.let(::pass)
            // A minimum distance of zero asks for a fix every second even when standing still,
            // delivered on the main thread.
            for (p in providers) manager.requestLocationUpdates(p, INTERVAL_MS, 0f, listener, Looper.getMainLooper())
            listening = true
        } catch (e: SecurityException) {
            quiet()
            sink.error(FixJson.error("permission", "Location permission was withdrawn"))
        }
    }

    /** A provider the permission does not cover has no last fix to give. */
    private fun lastKnown(provider: String): Location? =
        try {
            manager.getLastKnownLocation(provider)
        } catch (e: SecurityException) {
            null
        }

    private fun quiet() {
        manager.removeUpdates(listener)
        listening = false
    }

    private fun pass(l: Location) {
        val provider = l.provider ?: ""
        val acc = if (l.hasAccuracy()) l.accuracy else null
        // Converts nanoseconds since boot to milliseconds, so 5_000_000_000 ns becomes 5 000 ms; a
        // fix the picker rejects stops here.
        if (!picker.accept(FixPicker.Sample(provider, l.elapsedRealtimeNanos / 1_000_000, acc))) return
        @Suppress("DEPRECATION")
        val mock = if (Build.VERSION.SDK_INT >= 31) l.isMock else l.isFromMockProvider
        sink.fix(
            FixJson.of(
                l.latitude, l.longitude, acc,
                if (l.hasSpeed()) l.speed else null,
                if (l.hasBearing()) l.bearing else null,
                if (l.hasAltitude()) l.altitude else null,
                l.time, provider, mock,
            )
        )
    }

    private companion object {
        const val PREFS = "rumbo"
        const val ASKED = "asked_location"
        const val INTERVAL_MS = 1_000L
    }
}
