/*
 * Exercises the pure rules in Uploads, the file-backed UploadQueue and DropGate. Only the queue
 * touches disk, in a folder the TemporaryFolder rule makes fresh for each test and deletes
 * afterwards.
 */
package com.norreto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The rules behind the crowd uploads: what may be sent, retried, kept and answered. */
class UploadRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A lower-case UUID already in JSON quotes, so it splices straight into payloads.
     */
    private val id = "\"0f8fad5b-d9cb-469f-a165-70867728950e\""

    @Test
    fun payloadsAreCheckedBeforeTheyAreSent() {
        assertEquals("bad-kind", Uploads.refusal("photo", "{}"))
        assertEquals("bad-kind", Uploads.refusal(null, "{}"))
        assertEquals("bad-payload", Uploads.refusal("traffic", null))
        assertEquals("too-large", Uploads.refusal("analytics", """{"events":"${"é".repeat(131_072)}"}"""))
        // Traffic needs exactly the graph member, with none missing and none extra.
        assertEquals("bad-payload", Uploads.refusal("traffic", "{}"))
        assertEquals("bad-payload", Uploads.refusal("traffic", """{"graph":"g","extra":1}"""))
        assertNull(Uploads.refusal("traffic", """{"graph":"g"}"""))

        // A report needs v as the number 1, a known kind, and lng and lat with at most four
        // decimals and no leading zero. The bearing is optional and may be null, but 95 and 360
        // are refused.
        assertNull(Uploads.refusal("report", """{"v":1,"kind":"jam","lng":-73.9857,"lat":0,"bearing":null}"""))
        for (bad in listOf(
            """{"v":"1","kind":"jam","lng":1,"lat":1}""", """{"v":1,"kind":"party","lng":1,"lat":1}""",
            """{"v":1,"kind":"jam","lat":1}""", """{"v":1,"kind":"jam","lng":073.1,"lat":1}""",
            """{"v":1,"kind":"jam","lng":12.34567,"lat":1}""", """{"v":1,"kind":"jam","lng":1,"lat":1,"bearing":95}""",
            """{"v":1,"kind":"jam","lng":1,"lat":1,"bearing":360}""",
        )) assertEquals(bad, "bad-payload", Uploads.refusal("report", bad))

        // A vote needs the id in lower case and still as a boolean.
        assertNull(Uploads.refusal("vote", """{"v":1,"id":$id,"still":false}"""))
        for (bad in listOf(
            """{"v":1,"id":$id}""", """{"v":1,"id":${id.uppercase()},"still":true}""",
            """{"v":1,"id":$id,"still":"yes"}""",
        )) assertEquals(bad, "bad-payload", Uploads.refusal("vote", bad))
    }

    @Test
    fun retriesAgesAndAnswers() {
        // Retried: 0, the offline status, plus 404, 408, 425, 429, 500 and 503; 400, 401 and 409
        // are not retried.
        assertEquals(listOf(0, 404, 408, 425, 429, 500, 503), listOf(0, 400, 401, 404, 408, 409, 425, 429, 500, 503).filter(Uploads::retryable))
        // A report whose gap equals REPORT_MAX_AGE_MS is kept, and one more millisecond expires
        // it. Traffic is not bound by that age, and analytics expire past one day (86400000 ms).
        assertFalse(Uploads.expired("report", 0, Uploads.REPORT_MAX_AGE_MS))
        assertTrue(Uploads.expired("report", 0, Uploads.REPORT_MAX_AGE_MS + 1))
        assertFalse(Uploads.expired("traffic", 0, Uploads.REPORT_MAX_AGE_MS + 1))
        assertTrue(Uploads.expired("analytics", 24L * 60 * 60 * 1000 + 1, 0))
        assertFalse(Uploads.expired("analytics", 1_000, 0))

        // Only id and status are passed on, and a non-UUID id is dropped. An odd status, or a kind
        // such as traffic, gives null.
        assertEquals("""{"id":$id,"status":"active"}""", Uploads.answer("report", """{"id":$id,"status":"active","x":1}"""))
        assertEquals("""{"status":"cleared"}""", Uploads.answer("vote", """{"id":"nope","status":"cleared"}"""))
        assertNull(Uploads.answer("vote", """{"id":"nope","status":"Not A Word"}"""))
        assertNull(Uploads.answer("traffic", """{"id":$id}"""))
        assertTrue(Uploads.validRef("a-Z_9"))
        assertFalse(Uploads.validRef("a b"))
        assertFalse(Uploads.validGraph("lyon 1"))
    }

    @Test
    fun theQueueKeepsOrderEvictsTheOldestAndDropsByKind() {
        val dir = folder.newFolder("queue")
        val q = UploadQueue(dir, max = 3)
        // add returns the items it evicted to stay within max. Items are listed oldest first, and
        // ties keep insertion order: r2 at 50, then r1 and t1 at 100.
        assertEquals(emptyList<UploadQueue.Item>(), q.add("report", "r1", "{}", 100))
        q.add("traffic", "t1", """{"graph":"g"}""", 100)
        q.add("report", "r2", "{}", 50)
        assertEquals(listOf("r2", "r1", "t1"), q.list().map { it.ref })
        assertEquals(listOf(100L, 100L), q.list().drop(1).map { it.queuedAt })
        assertEquals(listOf("r2"), q.add("vote", "v1", "{}", 200).map { it.ref })

        // list tidies the folder. A queue-named file whose content names another kind is deleted,
        // as is a leftover .tmp file; other files are left alone.
        File(dir, "report-5.json").writeText("""{"kind":"vote","ref":"x","at":5,"payload":{}}""")
        File(dir, ".report-6.tmp").writeText("half")
        File(dir, "notes.txt").writeText("kept")
        assertEquals(listOf("r1", "t1", "v1"), q.list().map { it.ref })
        assertFalse(File(dir, "report-5.json").exists())
        assertFalse(File(dir, ".report-6.tmp").exists())
        assertTrue(File(dir, "notes.txt").exists())

        assertEquals(1, q.drop("report"))
        assertEquals(listOf("t1", "v1"), q.list().map { it.ref })
        assertEquals(2, q.size())
    }

    @Test
    fun aDropSupersedesEarlierTickets() {
        // drop supersedes every ticket taken before it for that kind, so ifWanted skips its block
        // and gives null. Other kinds and later tickets still pass.
        val gate = DropGate()
        val before = gate.ticket("report")
        assertEquals("ran", gate.ifWanted("report", before) { "ran" })
        gate.drop("report")
        assertFalse(gate.wanted("report", before))
        assertNull(gate.ifWanted("report", before) { "ran" })
        assertTrue(gate.wanted("vote", gate.ticket("vote")))
        assertTrue(gate.wanted("report", gate.ticket("report")))
    }
}
