/*
 * Runs the page bridge's uploads end to end against Backend over HTTPS. Each bridge call answers
 * later through a page callback, which the test waits for with await; its number picks which call,
 * and it gives back the ref and the result text. The last test checks that uploads queued while
 * offline are sent once a page load finishes.
 */
package com.norreto.app

import android.os.Looper
import backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class UploadTest {
    private var backend: Backend? = null

    /** The stand-in, on this machine's port 443, with the keys the build made beside the trust store. */
    private fun serve() {
        val keys = File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("keys.p12")
        backend = Backend.start(443, keys.path, System.getProperty("javax.net.ssl.trustStorePassword"))
    }

    @After
    fun stopBackend() {
        // Stops the server after each test so the next test can bind port 443 again; tests that
        // never started it leave backend null.
        backend?.stop()
    }

    private fun members(json: String?) = JsonCheck.members(json!!)!!

    private val report = """{"v":1,"kind":"jam","lng":4.8357,"lat":45.764,"bearing":90}"""

    @Test
    fun reportsAndVotesAreAnsweredByTheBackend() {
        serve()
        val a = Launched()
        a.bridge.upload("report", report, "r1")
        val (ref, sent) = a.await("onUploadResult")
        assertEquals("r1", ref)
        // The result is JSON text: ok and status are raw literals, and answer is the backend's own
        // object.
        assertEquals("true", members(sent)["ok"])
        assertEquals("200", members(sent)["status"])
        val answer = members(members(sent)["answer"])
        assertEquals("\"active\"", answer["status"])

        // The answer's id is still quoted JSON, so it splices straight into the vote.
        a.bridge.upload("vote", """{"v":1,"id":${answer["id"]},"still":false}""", "v1")
        assertEquals("\"cleared\"", members(members(a.await("onUploadResult", 2)[1])["answer"])["status"])

        a.bridge.upload("vote", """{"v":1,"id":"00000000-0000-0000-0000-000000000000","still":true}""", "v2")
        // An unknown report makes the backend answer 400, which is reported as failed rather than
        // queued.
        assertEquals(Uploads.failed(400, "refused"), a.await("onUploadResult", 3)[1])

        a.bridge.upload("report", """{"v":2}""", "r2")
        // A payload the rules refuse fails locally with status 0 and is never sent.
        assertEquals(listOf("r2", Uploads.failed(0, "bad-payload")), a.called("onUploadResult"))
    }

    @Test
    fun trafficIsReadFromTheContributionsForAGraph() {
        serve()
        val a = Launched()
        a.bridge.upload("traffic", """{"v":1,"graph":"lyon-1","segs":[[17,42]]}""", "c1")
        assertEquals(Uploads.sent(200), a.await("onUploadResult")[1])
        a.bridge.fetchTraffic("lyon-1", "t1")
        val (ref, traffic) = a.await("onTraffic")
        assertEquals("t1", ref)
        assertEquals("[[17,42]]", members(traffic)["segs"])
        a.bridge.fetchTraffic("no graph", "t2")
        assertEquals(listOf("t2", null), a.await("onTraffic", 2))

        val answered = ArrayList<String>()
        // Even a closed Uploader answers a fetch, with null.
        Uploader(a.activity, object : Uploader.Answers {
            override fun upload(ref: String, json: String) {}
            override fun traffic(ref: String, json: String?) { answered += "$ref $json" }
        }).apply { close(); fetchTraffic("lyon-1", "t3") }
        assertEquals(listOf("t3 null"), answered)
    }

    @Test
    fun offlineUploadsWaitForTheBackend() {
        val a = Launched()
        a.bridge.upload("report", report, "r1")
        assertEquals(Uploads.queued(0, "offline"), a.await("onUploadResult")[1])
        a.bridge.upload("traffic", """{"v":1,"graph":"lyon-1","segs":[]}""", "c1")
        a.await("onUploadResult", 2)
        // The queued contribution is dropped, so only the report goes out later.
        a.bridge.dropQueued("traffic")

        serve()
        // A finished page load starts the flush, which then needs looper time to run.
        a.web.webViewClient.onPageFinished(a.web, WebAssets.START_URL)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        val (ref, sent) = a.await("onUploadResult", 3)
        assertEquals("r1", ref)
        assertEquals("true", members(sent)["ok"])
        // A short real sleep and an idle let any late result arrive. Exactly three results and an
        // empty queue folder show that the dropped traffic never went out and the report left the
        // queue.
        Thread.sleep(200)
        a.idle()
        assertEquals(3, a.calls("onUploadResult").size)
        assertTrue(File(a.activity.filesDir, "queue").list()!!.isEmpty())
    }
}
