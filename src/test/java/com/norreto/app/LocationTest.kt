/*
 * Robolectric tests of the location path from bridge calls to page callbacks. The shadow
 * LocationManager supplies providers, cached fixes and simulated updates, and permissions are
 * granted or withheld through the shadow application. Results are read from the onLocation,
 * onLocationError and onPermission scripts that PageScripts records.
 */
package com.norreto.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * All fixes share the longitude, 5 m accuracy and wall time; ageMs moves elapsedRealtimeNanos
     * back, and that is the time fix ordering compares.
     */
    private fun fix(provider: String, lat: Double, ageMs: Long = 0) = Location(provider).apply {
        latitude = lat
        longitude = 4.83
        accuracy = 5f
        time = 1_700_000_000_000
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() - ageMs) * 1_000_000
    }

    @Test
    fun grantedFixesReachThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = Launched()
        assertEquals("granted", a.bridge.permissionState())
        // A network fix 5 s old is in the cache before listening starts.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.7, 5_000))
        a.bridge.startLocation()
        // The cached fix reaches the page during startLocation itself, before any live update.
        assertEquals("network", JsonCheck.string(JsonCheck.members(a.called("onLocation")!![0]!!)!!["provider"]))
        val first = fix(LocationManager.GPS_PROVIDER, 45.76)
        shadowOf(manager).simulateLocation(first)
        // Updates are delivered through the main looper, so it is idled before reading.
        a.idle()
        // Speed, bearing and altitude are never set on the fix, so they come out null.
        assertEquals(
            FixJson.of(45.76, 4.83, 5f, null, null, null, first.time, "gps", false),
            a.called("onLocation")!![0],
        )
        // Robolectric's SystemClock.sleep advances the fake clock, which makes the next fix 1 000
        // ms newer.
        SystemClock.sleep(1_000)
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.77))
        a.idle()
        assertTrue(a.called("onLocation")!![0]!!.contains("45.77"))
        // A fix no newer than the last one is not passed.
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.78, ageMs = 500))
        a.idle()
        assertTrue(a.called("onLocation")!![0]!!.contains("45.77"))
        a.bridge.stopLocation()
        // stopLocation removes the listener from every provider.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun coarseListensOnTheNetworkAndPausesWithTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = Launched()
        a.bridge.startLocation()
        // Coarse permission registers on network only.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        // Pausing drops the registration but keeps the page's request, so resume registers again
        // without another startLocation.
        a.controller.pause()
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty())
        a.controller.resume()
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
    }

    @Test
    fun noProviderIsAnError() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With both providers removed, choose returns nothing.
        shadowOf(manager).removeProvider(LocationManager.GPS_PROVIDER)
        shadowOf(manager).removeProvider(LocationManager.NETWORK_PROVIDER)
        val a = Launched()
        a.bridge.startLocation()
        assertEquals("unavailable", JsonCheck.field(a.called("onLocationError")!![0], "code"))
    }

    @Test
    fun withoutPermissionThePageIsToldAndMayAsk() {
        val a = Launched()
        // No permission is granted in this test, so starting reports a permission error.
        a.bridge.startLocation()
        assertEquals("permission", JsonCheck.field(a.called("onLocationError")!![0], "code"))
        // Still "prompt", because the dialog has not been answered.
        assertEquals("prompt", a.bridge.permissionState())
        a.bridge.requestLocation()
        val asked = shadowOf(a.activity).lastRequestedPermission
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            asked.requestedPermissions,
        )
        val refused = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        // Answering the dialog records that it was asked, so the refusal now reads "denied".
        a.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused)
        assertEquals(listOf("denied"), a.called("onPermission"))
        assertEquals("denied", a.bridge.permissionState())

        a.bridge.requestLocation()
        // Coarse is granted in the shadow as well as in the reply, and either permission alone
        // gives "granted".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val granted = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        a.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted)
        assertEquals(listOf("granted"), a.called("onPermission"))
    }

    @Test
    fun settingsOpenWhereTheUserCanAct() {
        val a = Launched()
        // Without permission the app's details page opens; with it, the location-source settings
        // open.
        a.bridge.openLocationSettings()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a.activity).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        a.bridge.openLocationSettings()
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a.activity).nextStartedActivity.action)
        // Each call started exactly one activity.
        assertNull(shadowOf(a.activity).nextStartedActivity)
    }
}
