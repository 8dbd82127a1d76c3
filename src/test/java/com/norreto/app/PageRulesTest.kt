/*
 * Checks the rules that map page URLs to bundled assets, build scripts for the WebView and read
 * the page's JSON. Robolectric supplies the asset manager that AssetServer reads.
 */
package com.norreto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules behind serving the page and talking to it. */
@RunWith(RobolectricTestRunner::class)
class PageRulesTest {

    @Test
    fun assetPathsStayInsideTheSite() {
        assertEquals("web/index.html", WebAssets.assetFor(null))
        assertEquals("web/index.html", WebAssets.assetFor("/"))
        assertEquals("web/css/app.css", WebAssets.assetFor("/css/app.css"))
        // Refused: dot segments, hidden names, empty segments, a trailing slash, a backslash, NUL,
        // no leading slash, and a 513-character path.
        for (bad in listOf("/../secret", "/a/./b", "/.hidden", "/a//b", "/a/", "/a\\b", "/a\u0000b", "a", "/" + "a".repeat(512))) {
            assertNull(bad, WebAssets.assetFor(bad))
        }
    }

    @Test
    fun onlyReadsOnTheAppOriginAreServed() {
        // Method, scheme and host are compared without regard to case, while the path keeps its
        // case. HEAD and a null method count as reads, and only text gets a charset.
        assertEquals(WebAssets.File("web/app.JS", "text/javascript", "utf-8", true),
            WebAssets.answer("head", "HTTPS", "AppAssets.androidplatform.net", "/app.JS"))
        assertEquals(WebAssets.File("web/logo.png", "image/png", null, false),
            WebAssets.answer(null, "https", WebAssets.HOST, "/logo.png"))
        assertEquals("application/octet-stream", WebAssets.mimeFor("web/a.d/README"))
        assertEquals(WebAssets.Refused, WebAssets.answer("GET", "http", WebAssets.HOST, "/"))
        assertEquals(WebAssets.Refused, WebAssets.answer("GET", "https", "appassets.androidplatform.net.evil", "/"))
        assertEquals(WebAssets.Refused, WebAssets.answer("PUT", "https", WebAssets.HOST, "/"))
    }

    @Test
    fun headKeepsTheTypeButSendsNoBody() {
        val server = AssetServer(RuntimeEnvironment.getApplication().assets)
        // HEAD keeps the status and type, but the body stream is empty, so read gives -1.
        val head = server.serve(PageRequest(WebAssets.START_URL, "HEAD"))
        assertEquals(200, head.statusCode)
        assertEquals("text/html", head.mimeType)
        assertEquals(-1, head.data.read())
        assertEquals("nosniff", head.responseHeaders["X-Content-Type-Options"])
    }

    @Test
    fun scriptsForThePageAreSafeToSplice() {
        // Only a plain identifier is accepted as the function name, so nothing can be spliced
        // through it; arguments go in unchanged as JSON text.
        assertThrows(IllegalArgumentException::class.java) { Js.call("onX();alert", "1") }
        assertThrows(IllegalArgumentException::class.java) { Js.call("1on") }
        assertTrue(Js.call("onTraffic", "\"t\"", "null").contains("n.onTraffic(\"t\",null)"))
        // Values are rounded to two decimals, so 24.456 gives 24.46 and 0.004 gives 0.0; negatives
        // and NaN become 0.0.
        val insets = Js.insets(24.456, -3.0, Double.NaN, 0.004)
        assertTrue(insets.contains("detail:{top:24.46,right:0.0,bottom:0.0,left:0.0}"))
        // evaluateJavascript results arrive JSON-encoded, so only the quoted word matches.
        assertTrue(Js.wasCalled("\"called\""))
        assertFalse(Js.wasCalled("called"))
        assertTrue(Js.handled("\"handled\""))
        assertFalse(Js.handled("\"no\""))
    }

    @Test
    fun jsonTextEscapesWhatWouldBreakAScript() {
        assertEquals("\"a\\\"b\\\\c\\n\\u003c/script>\\u2028\\u0001\"", JsonText.quote("a\"b\\c\n</script>\u2028\u0001"))
        assertEquals("""{"a":null,"b":null,"c":"null","d":1}""",
            JsonText.Obj().num("a", Double.NaN).str("b", null).str("c", "null").num("d", 1).toString())
    }

    @Test
    fun jsonCheckReadsOnlyStrictObjects() {
        // Values come back as raw JSON text in their order, with strings still quoted. Nesting
        // deeper than 64 is refused.
        assertEquals(linkedMapOf("a" to "1", "b" to "\"x\"", "c" to "[1,{\"d\":null}]"),
            JsonCheck.members(""" { "a" : 1, "b":"x", "c":[1,{"d":null}] } """))
        for (bad in listOf("""{"a":1,"a":2}""", """{"a":1,}""", """{"a":01}""", """{"a":1.}""", """{a:1}""",
            """{"a":NaN}""", """{"a":1} x""", "[1]", """{"a":"${"\u0001"}"}""", "[".repeat(65) + "]".repeat(65))) {
            assertNull(bad, JsonCheck.members(bad))
        }
        assertTrue(JsonCheck.isValue("[".repeat(64) + "]".repeat(64)))
        assertFalse(JsonCheck.isValue("[".repeat(65) + "]".repeat(65)))
        assertEquals("é\n/", JsonCheck.string("\"\\u00e9\\n\\/\""))
        assertNull(JsonCheck.string(" \"a\""))
        // A value that is not a string reads as an empty string.
        assertEquals("", JsonCheck.field("""{"eta":12}""", "eta"))
        assertEquals("12:40", JsonCheck.field("""{"eta":"12:40"}""", "eta"))
    }
}
