package com.norreto.app

/**
 * Decides which Location-API fixes are passed on when several providers report together.
 *
 * The rule: a fix is accepted only if it is NEWER than the last accepted one. A fix from the same
 * provider is then always accepted. A fix from a different provider takes over once the last
 * accepted fix is at least [switchAfterMs] old; before that it wins only if it has an accuracy and
 * that accuracy is clearly better ([betterRatio] of the last one's), or the last one had none.
 */
class FixPicker(
    private val switchAfterMs: Long = 3_000,
    private val betterRatio: Float = 0.66f,
) {
    data class Sample(val provider: String, val elapsedMs: Long, val acc: Float?)

    private var last: Sample? = null

    fun reset() {
        last = null
    }

    fun accept(s: Sample): Boolean {
        val l = last
        // Example with the defaults: if the last fix had acc 10 and is under 3000 ms old, another
        // provider needs acc below 6.6 to take over.
        val pass = l == null || when {
            // An equal or older timestamp is refused even from the same provider, so a repeated
            // fix is never passed twice.
            s.elapsedMs <= l.elapsedMs -> false
            s.provider == l.provider -> true
            // A different provider takes over immediately once the current fix is stale.
            s.elapsedMs - l.elapsedMs >= switchAfterMs -> true
            // A young fix from another provider: the incumbent stands unless the newcomer
            // is clearly more accurate.
            else -> s.acc != null && (l.acc == null || s.acc < l.acc * betterRatio)
        }
        // Only accepted fixes become the baseline, and a rejected one leaves it unchanged.
        if (pass) last = s
        return pass
    }
}
