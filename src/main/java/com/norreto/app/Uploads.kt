package com.norreto.app

/**
 * The app's own uploads (traffic contribution, analytics, user reports and votes):
 * the fixed set of upload kinds, the RPC each one calls, the checks a payload must
 * pass before it is sent, how long a queued item stays worth sending, and the JSON
 * envelopes handed back to the page.
 */
object Uploads {

    /** The only upload kinds. */
    val KINDS: Set<String> = setOf("traffic", "analytics", "report", "vote")

    val SWITCHED: Set<String> = setOf("traffic", "analytics")

    /**
     * Returns null for any kind outside KINDS.
     */
    fun rpc(kind: String): String? = when (kind) {
        "traffic" -> Endpoint.CONTRIBUTE
        "analytics" -> Endpoint.ANALYTICS
        "report" -> Endpoint.REPORT
        "vote" -> Endpoint.VOTE
        else -> null
    }

    /** The members each kind's payload may carry; any other member is rejected. */
    private val MEMBERS: Map<String, Set<String>> = mapOf(
        "traffic" to setOf("v", "graph", "batch", "segs"),
        "analytics" to setOf("v", "install", "app", "events"),
        "report" to setOf("v", "kind", "lng", "lat", "bearing"),
        "vote" to setOf("v", "id", "still"),
    )

    /** Cap on one upload's JSON body, in UTF-8 bytes. */
    const val MAX_BYTES = 256 * 1024

    /** Coordinate shape: up to three integer digits (no leading zeros) with at
     *  most four decimals. */
    private val COORD = Regex("""-?(0|[1-9][0-9]{0,2})(\.[0-9]{1,4})?""")

    /** Bearing shape: a 10-degree bucket from 0 to 350. */
    private val BEARING = Regex("""0|[1-9]0|[12][0-9]0|3[0-5]0""")

    /** A lowercase UUID as a quoted JSON string. */
    private val UUID = Regex("""\"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\"""")

    /** The kinds a report may carry. */
    val REPORT_KINDS: Set<String> = setOf("jam", "crash", "hazard", "closure", "construction", "work_zone")

    /** How old a queued item of each kind may be and still be sent. */
    const val REPORT_MAX_AGE_MS = 30L * 60 * 1000

    const val VOTE_MAX_AGE_MS = 30L * 60 * 1000

    /**
     * 3 h = 10,800,000 ms.
     */
    const val TRAFFIC_MAX_AGE_MS = 3L * 60 * 60 * 1000

    /**
     * 46 h = 165,600,000 ms.
     */
    const val ANALYTICS_MAX_AGE_MS = 46L * 60 * 60 * 1000

    /** Identifier shape accepted by [validRef]. */
    private val REF = Regex("""[A-Za-z0-9_-]{1,64}""")

    /** Graph identifier shape accepted by [validGraph]. */
    private val GRAPH = Regex("""[A-Za-z0-9@._:+-]{1,120}""")

    /** A status word that may be echoed back by [answer]. */
    private val STATUS_WORD = Regex("""[a-z_]{1,20}""")

    fun validRef(value: String?): Boolean = value != null && REF.matches(value)

    fun validGraph(value: String?): Boolean = value != null && GRAPH.matches(value)

    /** Why a payload is refused ("bad-kind", "too-large" or "bad-payload"), or
     *  null when it may be sent. Its members must all be declared for the kind;
     *  reports and votes are also checked field by field. */
    fun refusal(kind: String?, json: String?): String? {
        if (kind == null || kind !in KINDS) return "bad-kind"
        if (json == null) return "bad-payload"
        // The cap counts UTF-8 bytes, not characters, so a character outside ASCII uses 2 to 4 of
        // the 262,144 allowed.
        if (json.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return "too-large"
        val m = JsonCheck.members(json) ?: return "bad-payload"
        val allowed = MEMBERS.getValue(kind)
        // An empty object or any undeclared member is refused. Declared members may be missing,
        // except for votes.
        if (m.isEmpty() || !allowed.containsAll(m.keys)) return "bad-payload"
        if (kind == "report") {
            // Member values are compared as raw JSON text, so v must be the number 1.
            if (m["v"] != "1") return "bad-payload"
            if (JsonCheck.string(m["kind"]) !in REPORT_KINDS) return "bad-payload"
            // Reports need lng and lat. Bearing is optional and may be JSON null.
            val lng = m["lng"] ?: return "bad-payload"
            val lat = m["lat"] ?: return "bad-payload"
            // "-73.9857" passes. "073.1" and "12.34567" fail.
            if (!COORD.matches(lng) || !COORD.matches(lat)) return "bad-payload"
            val bearing = m["bearing"]
            // "90" passes. "95" and "360" fail.
            if (bearing != null && bearing != "null" && !BEARING.matches(bearing)) return "bad-payload"
        } else if (kind == "vote") {
            // A vote must carry exactly v, id and still, so the getValue calls below cannot throw.
            if (m.keys != allowed) return "bad-payload"
            if (m["v"] != "1") return "bad-payload"
            // The pattern includes the quotes, so id must be a JSON string.
            if (!UUID.matches(m.getValue("id"))) return "bad-payload"
            val still = m.getValue("still")
            if (still != "true" && still != "false") return "bad-payload"
        }
        return null
    }

    /** The RPC body: `{"p_payload":<payload>}`. */
    fun body(payload: String): String = """{"p_payload":$payload}"""

    /** The traffic RPC body: `{"p_graph":"<graphId>"}`. */
    fun trafficBody(graphId: String): String =
        """{"p_graph":${JsonText.quote(graphId)}}"""

    /** Whether a failed send is worth retrying: no HTTP status learned (0), 404,
     *  408, 425, 429 or any 5xx. */
    fun retryable(status: Int): Boolean =
        status == 0 || status == 404 || status == 408 || status == 425 || status == 429 || status >= 500

    /** How old a queued item of this kind may be and still be sent. */
    fun maxAge(kind: String): Long = when (kind) {
        "report" -> REPORT_MAX_AGE_MS
        "vote" -> VOTE_MAX_AGE_MS
        "traffic" -> TRAFFIC_MAX_AGE_MS
        "analytics" -> ANALYTICS_MAX_AGE_MS
        else -> ANALYTICS_MAX_AGE_MS
    }

    /** True once the item has outlived its horizon; a queue date more than a day
     *  in the future also counts as expired. */
    fun expired(kind: String, queuedAt: Long, now: Long): Boolean {
        val age = now - queuedAt
        // A queue time more than 86,400,000 ms (24 h) ahead of now counts as expired. A smaller
        // negative age is still sendable.
        if (age < -24L * 60 * 60 * 1000) return true
        return age > maxAge(kind)
    }

    /** The `id` and `status` from a report or vote reply, re-encoded as a JSON
     *  object; null for other kinds or when neither field is valid. */
    fun answer(kind: String, body: String?): String? {
        if (kind != "report" && kind != "vote") return null
        val m = body?.let { JsonCheck.members(it) } ?: return null
        val o = JsonText.Obj()
        var any = false
        // The id is unquoted and then re-quoted, so only a value matching the UUID shape is
        // echoed.
        m["id"]?.let { v -> if (UUID.matches(v)) { o.str("id", JsonCheck.string(v)); any = true } }
        // A status must be 1 to 20 lowercase letters or underscores, or it is dropped.
        JsonCheck.string(m["status"])?.let { s -> if (STATUS_WORD.matches(s)) { o.str("status", s); any = true } }
        return if (any) o.toString() else null
    }

    // ---------------------------------------------------------- envelopes

    fun sent(status: Int, answer: String? = null): String {
        val o = JsonText.Obj().bool("ok", true).num("status", status)
        // The answer is inserted unescaped, so it must already be JSON, such as the result of
        // answer().
        if (answer != null) o.raw("answer", answer)
        return o.toString()
    }

    /**
     * Only this envelope sets queued, which tells the page the item is kept for another try.
     */
    fun queued(status: Int, reason: String): String =
        JsonText.Obj().bool("ok", false).num("status", status).bool("queued", true)
            .str("reason", reason).toString()

    fun failed(status: Int, reason: String): String =
        JsonText.Obj().bool("ok", false).num("status", status).str("reason", reason).toString()

}
