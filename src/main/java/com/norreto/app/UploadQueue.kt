package com.norreto.app

import java.io.File
import java.io.IOException

/**
 * Pending uploads stored on disk, one JSON file per upload.
 *
 * ```
 * <dir>/
 *     traffic-1747328400123.json
 *     report-1747328412907.json
 * ```
 *
 * Each file holds the upload's kind, ref, the time it was queued (`at`) and the raw payload. The
 * number in the name orders the queue; it starts at the queue time and is bumped past any existing
 * file of any kind so that two uploads in the same tick never share a name.
 *
 * This is storage only. At most [max] items are kept and the oldest are evicted first.
 *
 * Every method takes the queue's own monitor, so adding and draining can interleave safely.
 */
class UploadQueue(
    private val dir: File,
    private val max: Int = 200,
) {
    class Item(
        val file: File,
        val kind: String,
        val ref: String,
        /** The raw upload body. */
        val payload: String,
        /** The time passed to [add] when the upload was queued. */
        val queuedAt: Long,
        val ts: Long,
    )

    /**
     * Queue an upload and return whatever was evicted to stay within [max] (possibly the new item
     * itself); empty when nothing was.
     */
    @Synchronized
    fun add(kind: String, ref: String, payload: String, now: Long): List<Item> {
        require(kind in Uploads.KINDS) { "not a kind" }
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("no queue folder")
        /**
         * Negative times are clamped because NAME only accepts digits, so a name with a minus sign
         * would never be listed, counted or pruned.
         */
        var ts = maxOf(now, 0L)
        /**
         * The probe checks every kind, not just this one, so the number alone orders the whole
         * queue and two kinds never share a number.
         */
        while (Uploads.KINDS.any { File(dir, "$it-$ts.json").exists() }) ts++
        val file = File(dir, "$kind-$ts.json")
        val json = JsonText.Obj().str("kind", kind).str("ref", ref).num("at", now)
            .raw("payload", payload).toString()
        // Write to a temporary file first so a crash never leaves a half-written entry.
        val tmp = File(dir, ".$kind-$ts.tmp")
        tmp.writeText(json, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("could not queue")
        }
        /**
         * If now is older than existing entries, the new file sorts first and can be the one
         * evicted.
         */
        return prune()
    }

    /** All queued items, oldest first. Leftover temp files and unreadable entries are deleted. */
    @Synchronized
    fun list(): List<Item> {
        val files = dir.listFiles() ?: return emptyList()
        val items = ArrayList<Item>()
        for (f in files) {
            if (f.name.endsWith(".tmp")) {
                f.delete()
                continue
            }
            // Files not matching NAME are ignored and left on disk.
            val m = NAME.matchEntire(f.name) ?: continue
            val kind = m.groupValues[1]
            // A 19-digit number beyond Long range falls back to 0, so that file sorts first and is
            // evicted first.
            val ts = m.groupValues[2].toLongOrNull() ?: 0L
            val item = read(f, kind, ts)
            if (item == null) f.delete() else items.add(item)
        }
        items.sortWith(compareBy({ it.ts }, { it.file.name }))
        return items
    }

    @Synchronized
    fun remove(item: Item): Boolean = item.file.delete()

    /** Delete every queued instance of one upload kind. */
    @Synchronized
    fun drop(kind: String): Int {
        var removed = 0
        dir.listFiles()?.forEach { f ->
            val m = NAME.matchEntire(f.name) ?: return@forEach
            if (m.groupValues[1] == kind && f.delete()) removed++
        }
        return removed
    }

    @Synchronized
    fun size(): Int = dir.listFiles()?.count { NAME.matches(it.name) } ?: 0

    /** Delete the oldest items beyond [max] and return the ones this call removed. */
    private fun prune(): List<Item> {
        // list() also deletes leftover temp files and unreadable entries before counting.
        val all = list()
        if (all.size <= max) return emptyList()
        val evicted = all.take(all.size - max)
        for (item in evicted) item.file.delete()
        return evicted
    }

    private fun read(f: File, kind: String, ts: Long): Item? {
        val text = try {
            f.readText(Charsets.UTF_8)
        } catch (_: IOException) {
            return null
        }
        val m = JsonCheck.members(text) ?: return null
        // The kind in the body must match the one in the file name, or the entry counts as
        // unreadable and is deleted.
        if (JsonCheck.string(m["kind"]) != kind) return null
        val ref = JsonCheck.string(m["ref"])
        if (!Uploads.validRef(ref)) return null
        val at = m["at"]?.toLongOrNull() ?: return null
        val payload = m["payload"] ?: return null
        return Item(f, kind, ref!!, payload, at, ts)
    }

    companion object {
        private val NAME = Regex("""(traffic|analytics|report|vote)-(\d{1,19})\.json""")
    }
}
