/*
 * Drives the navigation guide from the page bridge into NavigationService and its notification,
 * with PageScripts shadowing the page. navStart starts the service, whose ongoing notification
 * shows the title and ETA, and navUpdate rewrites that notification. The End action feeds an
 * intent back into the same service, which stops itself and tells the page.
 */
package com.norreto.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class NavigationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * single() throws unless exactly one notification is posted, so an extra or missing one fails
     * the test here.
     */
    private fun shown(): Notification = notices.allNotifications.single()

    private fun started(): Intent = shadowOf(app).nextStartedService

    @Test
    fun theGuideRunsInTheNotificationUntilEnded() {
        val a = Launched()
        a.bridge.navStart("""{"title":"To Lyon","eta":"12:40"}""")
        // Robolectric only records the foreground start, so the service is built and started by
        // hand from the intent navStart produced.
        val service = Robolectric.buildService(NavigationService::class.java, started()).create().startCommand(0, 1)
        assertEquals("To Lyon", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("12:40", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)

        a.bridge.navUpdate("""{"text":"Turn right","eta":"12:42"}""")
        assertEquals("Turn right", shown().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("12:42", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val end = shown().actions.single()
        assertEquals(app.getString(R.string.nav_end), end.title.toString())
        // The End action's PendingIntent is unwrapped and delivered to the running service as
        // start 2. idle() runs the queued work before onNavEnd is expected with no arguments.
        service.withIntent(shadowOf(end.actionIntent).savedIntent).startCommand(0, 2)
        a.idle()
        assertEquals(emptyList<String>(), a.called("onNavEnd"))
        assertEquals(NavigationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test
    fun aRefusedForegroundStartIsReportedAndUpdatesWaitForAGuide() {
        // Throws the exception Android raises for a foreground start from the background, and
        // start must report it by returning false.
        val refusing = object : android.content.ContextWrapper(app) {
            override fun startForegroundService(service: Intent) =
                throw android.app.ForegroundServiceStartNotAllowedException("in the background")
        }
        assertEquals(false, NavigationService.start(refusing, "To Lyon", "12:40"))
        // With no guide running, an update posts nothing.
        NavigationService.update(app, "Turn right", "12:42")
        assertEquals(0, notices.size())
    }

    @Test
    fun navStopEndsQuietlyAndLocationOutlivesAPause() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val a = Launched()
        a.bridge.startLocation()
        a.bridge.navStart("""{"title":"To Lyon","eta":"12:40"}""")
        a.controller.pause()
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        assertTrue(!shadowOf(a.web).wasOnPauseCalled())
        // navStop comes from the page itself, so no onNavEnd is expected (null means never
        // called). The GPS listener that survived the pause is removed.
        a.bridge.navStop()
        assertEquals(NavigationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(a.called("onNavEnd"))
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
