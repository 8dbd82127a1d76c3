package com.norreto.app

/**
 * The RPCs the native layer may route, on the one host it may route them to. A URL is
 * produced only when the RPC is known AND its base is exactly the hardcoded project URL.
 */
object Endpoint {
    const val HOST = "maps-backend.example"
    const val CONTRIBUTE = "rumbo_contribute"
    const val ANALYTICS = "rumbo_analytics_log"
    const val REPORT = "rumbo_report"
    const val VOTE = "rumbo_report_vote"
    const val TRAFFIC_NOW = "rumbo_traffic_now"

    private val RPCS = setOf(CONTRIBUTE, ANALYTICS, REPORT, VOTE, TRAFFIC_NOW)

    /** The RPC URL for [rpc] under [base], or null when it may not be routed natively. */
    fun url(base: String, rpc: String): String? {
        if (rpc !in RPCS) return null
        if (base.trimEnd('/') != "https://$HOST") return null
        // The URL is built from the constant host, never from the text of base.
        return "https://$HOST/rest/v1/rpc/$rpc"
    }
}
