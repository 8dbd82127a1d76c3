/*
 * Drives the page bridge and incoming intents, then checks which outside activities start and what
 * the page is told. A blocked case shows up as an empty started-activity queue.
 */
package com.norreto.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class HandOffTest {
    /**
     * nextStartedActivity removes what it returns, so a later null means nothing new started.
     */
    private fun opened(a: Launched): Intent? = shadowOf(a.activity).nextStartedActivity

    @Test
    fun shareDialAndBrowseOnlyAcceptedInput() {
        val a = Launched()
        a.bridge.share("""{"title":"Lyon","text":"Meet here"}""")
        val chooser = opened(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("Meet here", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Lyon", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        // A blank title with empty text shares nothing.
        a.bridge.share("""{"title":" ","text":""}""")
        assertNull(opened(a))

        a.bridge.call("+33 4 72 00 00 00")
        val dial = opened(a)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial URI is encoded, so it is decoded before comparing.
        assertEquals("tel:+33 4 72 00 00 00", Uri.decode(dial.dataString))
        a.bridge.call("call me")
        assertNull(opened(a))

        a.bridge.openUrl("https://example.org/a")
        assertEquals(Uri.parse("https://example.org/a"), opened(a)!!.data)
        // Neither plain http nor a javascript: URL may open; one assertNull covers both because
        // either would have queued an intent.
        a.bridge.openUrl("http://example.org")
        a.bridge.openUrl("javascript:alert(1)")
        assertNull(opened(a))
    }

    private fun geo(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun geoLinksReachThePage() {
        val a = Launched(geo("geo:45.76,4.83"))
        assertEquals("""{"lat":45.76,"lng":4.83}""", a.bridge.pendingIntent())
        // The pending point is handed out once; a second read gives "".
        assertEquals("", a.bridge.pendingIntent())

        // While the activity runs, a new link reaches the page as an onIntent call; the query part
        // is allowed.
        a.controller.newIntent(geo("geo:45.75,4.85?z=12"))
        assertEquals(listOf("""{"lat":45.75,"lng":4.85}"""), a.called("onIntent"))
        a.controller.newIntent(geo("geo:95,4"))
        // Latitude 95 is not on Earth, so there is no second call.
        assertEquals(1, a.calls("onIntent").size)
    }
}
