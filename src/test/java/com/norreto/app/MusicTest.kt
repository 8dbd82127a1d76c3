/*
 * Robolectric tests of the Spotify player panel, a second WebView the activity adds next to the
 * page. The player's own client decides what loads inside it, what goes to the browser and what is
 * blocked. Views are found by walking the window's decor view, and music state is read from the
 * bridge as JSON. The page learns of changes through onMusic calls and safe-area CSS variables
 * that PageScripts records.
 */
package com.norreto.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class MusicTest {
    /**
     * An album id used only to build matching album and embed paths.
     */
    private val id = "4aawyAB9vmqN3uQ7FjRGTy"

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * The player is any WebView other than the page's; null once the panel is closed.
     */
    private fun panel(a: Launched): WebView? =
        views(a.activity.window.decorView).filterIsInstance<WebView>().firstOrNull { it !== a.web }

    /**
     * single fails if no button, or more than one, carries the text.
     */
    private fun button(a: Launched, text: String): Button =
        views(a.activity.window.decorView).filterIsInstance<Button>().single { it.text == text }

    private fun state(a: Launched) = JsonCheck.members(a.bridge.musicState())!!

    /**
     * Delegates everything to PageRequest except hasGesture, so tests can tell user taps from
     * loads started by script.
     */
    private fun link(url: String, gesture: Boolean) = object : android.webkit.WebResourceRequest by PageRequest(url) {
        override fun hasGesture() = gesture
    }

    @Test
    fun thePlayerOpensPlaysHereAndCloses() {
        val a = Launched()
        a.bridge.musicOpen()
        assertEquals(Spotify.state(true, true, false, false), a.called("onMusic")!![0])
        val player = panel(a)!!
        assertEquals(Spotify.HOME, shadowOf(player).lastLoadedUrl)

        // Play here stays hidden until the player shows an album.
        assertEquals(View.GONE, button(a, "Play here").visibility)
        // A page start on a localized album path is enough to show the button.
        shadowOf(player).webViewClient.onPageStarted(player, "https://open.spotify.com/intl-fr/album/$id", null)
        assertEquals(View.VISIBLE, button(a, "Play here").visibility)
        button(a, "Play here").performClick()
        // The same id is reloaded in embed form.
        assertEquals("https://open.spotify.com/embed/album/$id", shadowOf(player).lastLoadedUrl)

        a.bridge.musicClose()
        assertNull(panel(a))
        assertEquals("false", state(a)["open"])
        // Closing sets the bottom safe area back to zero, so the page no longer leaves room for
        // the panel.
        assertTrue(a.scripts.last { it.contains("--safe-b") }.contains("--safe-b','0.0px'"))
        a.bridge.musicOpen()
        // Reopening goes back to the embed, not the home page.
        assertEquals("https://open.spotify.com/embed/album/$id", shadowOf(panel(a)!!).lastLoadedUrl)
    }

    @Test
    fun linksOutsideSpotifyGoToTheBrowserOrNowhere() {
        val a = Launched()
        a.bridge.musicOpen()
        val player = panel(a)!!
        val client = shadowOf(player).webViewClient
        // false lets the player load the account page itself.
        assertFalse(client.shouldOverrideUrlLoading(player, link("https://accounts.spotify.com/login", false)))
        // An outside link the user tapped goes to the browser.
        assertTrue(client.shouldOverrideUrlLoading(player, link("https://example.org/band", true)))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a.activity).nextStartedActivity.action)
        // The same kind of link without a gesture is swallowed and opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(player, link("https://example.org/ad", false)))
        assertNull(shadowOf(a.activity).nextStartedActivity)
        // A request to another host is answered with 403 instead of being loaded.
        assertEquals(403, client.shouldInterceptRequest(player, PageRequest("https://tracker.example/t.js"))!!.statusCode)
    }

    @Test
    fun signInIsReadFromTheCookieAndSignOutExpiresIt() {
        val a = Launched()
        a.bridge.musicOpen()
        val player = panel(a)!!
        // Sign-in is judged from the cookie jar, which is read when a page finishes loading.
        CookieManager.getInstance().setCookie("https://open.spotify.com/", "sp_dc=secret")
        shadowOf(player).webViewClient.onPageFinished(player, Spotify.HOME)
        assertEquals("true", state(a)["signedIn"])
        a.bridge.spotifySignOut()
        assertEquals("false", state(a)["signedIn"])
        // After sign-out, the stored cookie no longer counts as signed in.
        assertFalse(Spotify.signedIn(CookieManager.getInstance().getCookie("https://open.spotify.com/")))
    }

    @Test
    fun backWalksThePlayerThenHidesItThenLeavesItToThePage() {
        val a = Launched()
        a.bridge.musicOpen()
        val player = panel(a)!!
        fun back() {
            a.back()
            // Lets work posted by the back handling run before the checks.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        shadowOf(player).setCanGoBack(true)
        back()
        // The first back steps back in the player's own history.
        assertEquals(1, shadowOf(player).goBackInvocations)
        shadowOf(player).setCanGoBack(false)
        back()
        // With no history left, back collapses the panel but keeps it open, and the safe area
        // stays above zero.
        assertEquals("false", state(a)["expanded"])
        assertEquals("true", state(a)["open"])
        assertFalse(a.scripts.last { it.contains("--safe-b") }.contains("--safe-b','0.0px'"))
        back()
        // Finally the key goes to the page as the Js.BACK script.
        assertEquals(Js.BACK, a.script)
    }
}
