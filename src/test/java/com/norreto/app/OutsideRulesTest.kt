/*
 * Checks the pure rules in Outside and Spotify. Text handed to other apps is cleaned, incoming
 * phone numbers, https links and geo URIs are vetted, and the embedded player is kept to its own
 * hosts. Null from a check means the input is refused.
 */
package com.norreto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules for what goes out to other apps and sites, and what comes in from them. */
class OutsideRulesTest {
    /**
     * A 22-character item id; the same id with one more character is refused as a player below.
     */
    private val id = "4aawyAB9vmqN3uQ7FjRGTy"

    @Test
    fun handOffsAreCleanedAndChecked() {
        // Control characters are removed, and runs of whitespace, including CR/LF and tabs, become
        // one space. The ends are trimmed and then the text is cut to the limit, so 'abcdef' at 3
        // gives 'abc'; null gives an empty string.
        assertEquals("Turn left", Outside.line(" Turn\u0000 left\n ", 600))
        assertEquals("Turn left onto Rue Alsace-Lorraine", Outside.line("Turn left\r\nonto\tRue Alsace-Lorraine", 600))
        assertEquals("abc", Outside.line("abcdef", 3))
        assertEquals("", Outside.line(null, 10))
        assertEquals("+33 (4) 72-00.00/00", Outside.phone(" +33 (4) 72-00.00/00 "))
        assertNull(Outside.phone("++33"))
        assertNull(Outside.phone("*#06#"))
        assertEquals("https://example.org/a?b#c", Outside.httpsUrl("https://example.org/a?b#c"))
        for (bad in listOf("http://example.org", "https://user@example.org/", "https:///path", "https://exa mple.org", "intent://x")) {
            assertNull(bad, Outside.httpsUrl(bad))
        }
        // Only latitude and longitude are kept, printed as doubles, so '0,0' gives 0.0; parameters
        // after ';' or '?' are dropped.
        assertEquals("""{"lat":-33.86,"lng":151.2}""", Outside.geo("geo:-33.86,151.2;u=35"))
        assertEquals("""{"lat":0.0,"lng":0.0}""", Outside.geo("geo:0,0?q=Lyon"))
        // Refused: a latitude over 90, a longitude over 180, a missing or extra part, another
        // scheme, and null.
        for (bad in listOf("geo:95,4", "geo:45,181", "geo:45", "geo:45,4,x", "https://maps.example/?q=45,4", null)) {
            assertNull(bad, Outside.geo(bad))
        }
    }

    @Test
    fun thePlayerStaysOnSpotify() {
        // Matching ignores case and a trailing dot but needs a whole-label suffix, so lookalike
        // prefixes and suffixes fail.
        assertTrue(Spotify.hostAllowed("open.spotify.com"))
        assertTrue(Spotify.hostAllowed("I.SCDN.CO."))
        assertFalse(Spotify.hostAllowed("evilspotify.com"))
        assertFalse(Spotify.hostAllowed("spotify.com.evil.example"))
        assertFalse(Spotify.hostAllowed("a..spotify.com"))
        assertFalse(Spotify.hostAllowed("sp_otify.com"))
        assertFalse(Spotify.allowed("http", "open.spotify.com"))

        // An allowed https host stays. An outside https link opens the browser only when the first
        // two flags are true and the third is false. Non-https schemes and the app's own host are
        // refused.
        assertEquals(Spotify.Go.STAY, Spotify.navigate("https", "open.spotify.com", false, false, true))
        assertEquals(Spotify.Go.BROWSER, Spotify.navigate("https", "example.org", true, true, false))
        assertEquals(Spotify.Go.REFUSE, Spotify.navigate("https", "example.org", false, true, false))
        assertEquals(Spotify.Go.REFUSE, Spotify.navigate("https", "example.org", true, true, true))
        assertEquals(Spotify.Go.REFUSE, Spotify.navigate("intent", "example.org", true, true, false))
        assertEquals(Spotify.Go.REFUSE, Spotify.navigate("https", WebAssets.HOST, true, true, false))
    }

    @Test
    fun onlyPlayableItemsGetAPlayer() {
        // A locale segment and the query are dropped on the way to the embed URL.
        assertEquals("https://open.spotify.com/embed/track/$id", Spotify.playerFor("https://open.spotify.com/intl-pt-br/track/$id?si=x"))
        assertNull(Spotify.playerFor("https://open.spotify.com/user/$id"))
        assertNull(Spotify.playerFor("https://open.spotify.com/album/${id}x"))
        assertNull(Spotify.playerFor("https://open.spotify.com:8443/album/$id"))
        assertNull(Spotify.playerFor("https://play.spotify.com/album/$id"))
        assertTrue(Spotify.isPlayer("https://open.spotify.com/embed/album/$id"))
        assertFalse(Spotify.isPlayer("https://open.spotify.com/embed/album/$id?x=1"))
        assertFalse(Spotify.isPlayer("https://open.spotify.com/embed//album/$id"))
        assertFalse(Spotify.isPlayer("https://open.spotify.com/album/$id"))
    }

    @Test
    fun cookiesSignInAndOut() {
        val header = "sp_t=1; sp_dc=secret;bad name=2; __Host-sp_csrf_sid=3"
        assertEquals(setOf("sp_t", "sp_dc", "__Host-sp_csrf_sid"), Spotify.cookieNames(header))
        assertTrue(Spotify.signedIn(header))
        assertFalse(Spotify.signedIn("sp_t=1"))
        assertFalse(Spotify.signedIn(null))
        assertEquals(listOf("sp_dc=; Max-Age=0; Path=/; Secure", "sp_dc=; Max-Age=0; Path=/; Secure; Domain=.spotify.com"),
            Spotify.expiries(setOf("sp_dc", "x;y")))
        assertTrue(Spotify.moving(2.5, 15_000))
        assertFalse(Spotify.moving(2.4, 0))
        assertFalse(Spotify.moving(30.0, 15_001))
        assertFalse(Spotify.moving(Double.NaN, 0))
    }
}
