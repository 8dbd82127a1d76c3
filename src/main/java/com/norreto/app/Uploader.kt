/*
 * Sends crowd uploads and traffic queries as HTTPS POSTs and reports every outcome through the
 * Answers callbacks, keyed by the caller's ref. Uploads and queue retry passes share one
 * single-thread sender executor, so they never post at the same time; traffic reads run on a
 * separate reader thread. An upload is checked first, then takes a DropGate ticket. On the sender
 * thread it is answered as sent, refused or, on status 0 or a retryable status, written to the
 * persistent UploadQueue. Each success that finds a non-empty queue starts retryQueued. After
 * close, new work is answered "closed" or null.
 */
package com.norreto.app

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

/**
 * Couche réseau + file d'attente des uploads crowd.
 *
 * Hors ligne / serveur HS : un envoi encore voulu est mis en file persistante,
 * renvoyé par [retryQueued].
 */
class Uploader(context: Context, private val answers: Answers) {

    /** Réponses aux envois et aux lectures du trafic. */
    interface Answers {
        /** [ref] : référence étiquetée à l'appel. */
        fun upload(ref: String, json: String)

        fun traffic(ref: String, json: String?)
    }

    /**
     * Persistent queue kept under the app's private files directory in "queue".
     */
    private val queue = UploadQueue(File(context.filesDir, "queue"))
    /**
     * Daemon threads, so a pending send never keeps the process alive.
     */
    private val sender = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rumbo-upload").apply { isDaemon = true }
    }
    private val reader = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rumbo-traffic").apply { isDaemon = true }
    }
    /**
     * True from the moment a retry pass is scheduled until it ends. It is reset either in the
     * pass's finally block or when the executor rejects the pass.
     */
    private val retrying = AtomicBoolean(false)

    /** Générations des purges : une tâche mise en file (ou en cours d'envoi)
     * vérifie que son type n'a pas été purgé depuis son acceptation. */
    private val gate = DropGate()

    private val base = "https://${Endpoint.HOST}"
    private val key = "SUPABASE_PUBLISHABLE_KEY"
    private val agent = "NorreTo/${BuildConfig.APP_VERSION}"

    @Volatile
    private var closed = false

    /**
     * Answers exactly once for ref, plus once for each queued send evicted to make room. Input
     * checks answer synchronously on the caller's thread, and everything else answers on the
     * sender thread.
     */
    fun upload(kind: String?, json: String?, ref: String) {
        when (val drop = Uploads.refusal(kind, json)) {
            null -> {}
            else -> return answers.upload(ref, Uploads.failed(0, drop))
        }
        // Reached only when refusal returned null; the non-null assertions and the rpc lookup
        // depend on that.
        val k = kind!!
        val payload = json!!
        val rpc = Uploads.rpc(k)!!
        if (Endpoint.url(base, rpc) == null) {
            return answers.upload(ref, Uploads.failed(0, "no-endpoint"))
        }
        // Taken at call time so that a dropQueued issued before the task runs makes wanted fail.
        val token = gate.ticket(k)
        if (!submit(sender) {
                if (!gate.wanted(k, token)) {
                    return@submit answers.upload(ref, Uploads.failed(0, "dropped"))
                }
                val reply = post(rpc, Uploads.body(payload), SMALL_ANSWER)
                val status = reply.status
                when {
                    status in 200..299 -> {
                        answers.upload(ref, Uploads.sent(status, Uploads.answer(k, reply.body)))
                        // A success shows the server is reachable, so pending sends are replayed;
                        // the pass is queued behind this task on the same thread.
                        if (queue.size() > 0) retryQueued()
                        return@submit
                    }

                    !Uploads.retryable(status) ->
                        return@submit answers.upload(ref, Uploads.failed(status, "refused"))
                }
                // Serveur HS ou hors ligne : l'envoi est mis en file. La purge est
                // testée dans le verrou avec l'écriture, pour qu'une purge passée
                // entre le contrôle d'entrée et l'écriture ne soit pas contournée.
                val added = gate.ifWanted(k, token) {
                    try {
                        Result.success(queue.add(k, ref, payload, System.currentTimeMillis()))
                    } catch (e: IOException) {
                        Result.failure(e)
                    }
                }
                if (added == null) return@submit answers.upload(ref, Uploads.failed(status, "dropped"))
                if (added.isFailure) return@submit answers.upload(ref, Uploads.failed(status, "not-queued"))
                // post reports status 0 when no HTTP answer arrived, so 0 means "offline" and a
                // retryable HTTP status means "server".
                answers.upload(ref, Uploads.queued(status, if (status == 0) "offline" else "server"))
                // Envois évincés de la file pour faire de la place.
                added.getOrThrow().forEach { d -> answers.upload(d.ref, Uploads.failed(0, "dropped")) }
            }
        ) {
            answers.upload(ref, Uploads.failed(0, "closed"))
        }
    }

    /**
     * Always answers once. Null covers a bad graph id, no endpoint, a closed executor, a non-2xx
     * status, a body over TRAFFIC_ANSWER, or a body that fails JsonCheck.
     */
    fun fetchTraffic(graphId: String?, ref: String) {
        if (!Uploads.validGraph(graphId) || Endpoint.url(base, Endpoint.TRAFFIC_NOW) == null) {
            return answers.traffic(ref, null)
        }
        if (!submit(reader) {
                val reply = post(Endpoint.TRAFFIC_NOW, Uploads.trafficBody(graphId!!), TRAFFIC_ANSWER)
                val valid = reply.status in 200..299 && reply.body != null && JsonCheck.isValue(reply.body)
                answers.traffic(ref, if (valid) reply.body else null)
            }) answers.traffic(ref, null)
    }

    /** Efface les envois en attente d'un type. */
    fun dropQueued(kind: String?) {
        val k = kind ?: return
        if (k !in Uploads.KINDS) return
        // Runs the file purge under the gate so it is ordered against the locked check-and-add in
        // upload.
        gate.drop(k) { queue.drop(k) }
    }

    fun retryQueued() {
        // The compare-and-set allows only one scheduled or running pass; extra calls return at
        // once.
        if (closed || !retrying.compareAndSet(false, true)) return
        if (!submit(sender) {
                try {
                    val now = System.currentTimeMillis()
                    var sends = 0
                    for (item in queue.list()) {
                        if (closed) return@submit
                        // The item file may have been removed by dropQueued since list() was read.
                        if (!item.file.exists()) continue
                        // Expired items are removed and answered before the ROUND check, so they
                        // do not count as sends.
                        if (Uploads.expired(item.kind, item.queuedAt, now)) {
                            queue.remove(item)
                            answers.upload(item.ref, Uploads.failed(0, "expired"))
                            continue
                        }
                        // With ROUND 30, meeting a 31st live item ends the pass. It and later
                        // items stay queued until the next successful upload starts another pass.
                        if (sends >= ROUND) return@submit
                        // An item whose kind has no rpc is skipped and stays in the queue.
                        val rpc = Uploads.rpc(item.kind) ?: continue
                        val reply = post(rpc, Uploads.body(item.payload), SMALL_ANSWER)
                        sends++
                        when {
                            reply.status in 200..299 -> {
                                queue.remove(item)
                                answers.upload(item.ref, Uploads.sent(reply.status, Uploads.answer(item.kind, reply.body)))
                            }

                            // Refused items are dropped for good. Only status 0 or a retryable
                            // status stops the pass, and the item stays queued.
                            !Uploads.retryable(reply.status) -> {
                                queue.remove(item)
                                answers.upload(item.ref, Uploads.failed(reply.status, "refused"))
                            }

                            // Toujours hors ligne / serveur HS : la passe s'arrête.
                            else -> return@submit
                        }
                    }
                } finally {
                    retrying.set(false)
                }
            }) retrying.set(false)
    }

    fun close() {
        closed = true
        sender.shutdown()
        reader.shutdown()
    }

    private class Reply(val status: Int, val body: String?)

    /** POST Supabase ; status 0 = pas joint (réseau, abort, URL). */
    private fun post(rpc: String, body: String, maxAnswer: Int): Reply {
        val url = Endpoint.url(base, rpc) ?: return Reply(0, null)
        var c: HttpsURLConnection? = null
        return try {
            c = (URI(url).toURL().openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                // Redirects are not followed; a 3xx status is returned as it stands.
                instanceFollowRedirects = false
                useCaches = false
                doOutput = true
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer $key")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", agent)
            }
            val bytes = body.toByteArray()
            // The exact length is declared before writing, so the body is streamed and not
            // buffered.
            c.setFixedLengthStreamingMode(bytes.size)
            c.outputStream.use { it.write(bytes) }
            val status = c.responseCode
            // errorStream can be null, and then the answer stays null.
            val stream = if (status in 200..299) c.inputStream else c.errorStream
            val answer = stream?.use { readCapped(it, maxAnswer) }
            // responseCode is -1 when the reply is not valid HTTP, so it becomes 0 and is treated
            // as unreachable.
            Reply(if (status < 100) 0 else status, answer)
        } catch (e: IOException) {
            Reply(0, null)
        } catch (e: Exception) {
            Log.w(TAG, "Upload failed", e)
            Reply(0, null)
        } finally {
            c?.disconnect()
        }
    }

    /** Lit au plus [max] octets ; au-delà, renvoie null. */
    private fun readCapped(input: InputStream, max: Int): String? {
        // With max 65536, a body of exactly 65536 bytes is kept. One byte more makes out.size() +
        // n exceed max, and the method returns null.
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (out.size() + n > max) return null
            out.write(buf, 0, n)
        }
        return out.toString("UTF-8")
    }

    /**
     * Returns false when the executor rejects the task, which follows close() shutting it down.
     */
    private fun submit(executor: ExecutorService, block: () -> Unit): Boolean = try {
        executor.execute { block() }
        true
    } catch (e: RejectedExecutionException) {
        false
    }

    companion object {
        private const val TIMEOUT_MS = 10_000
        /**
         * Caps HTTP sends per pass, which bounds how long a pass holds the sender thread.
         */
        private const val ROUND = 30 // envois max par passe de renvoi
        private const val SMALL_ANSWER = 64 * 1024 // réponses d'upload
        private const val TRAFFIC_ANSWER = 4 * 1024 * 1024 // réponse de rumbo_traffic_now
        private const val TAG = "RumboUpload"
    }
}
