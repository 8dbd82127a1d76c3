package com.norreto.app

/**
 * Minimal JSON *writing* for the points where a well-formed JSON value must be handed on: RFC 8259
 * string escaping plus an [Obj] builder. Null-safe throughout so a nullable field is written as
 * JSON `null`.
 */
object JsonText {
    /** RFC 8259-escaped JSON string literal (quotes included), safe inside HTML <script> too. */
    fun quote(s: String): String {
        // The 16 extra chars cover the two quotes and a few escapes. This is only a capacity hint.
        val b = StringBuilder(s.length + 16)
        b.append('"')
        for (c in s) {
            when (c) {
                '"' -> b.append("\\\"")
                '\\' -> b.append("\\\\")
                '\b' -> b.append("\\b")
                '\u000C' -> b.append("\\f")
                '\n' -> b.append("\\n")
                '\r' -> b.append("\\r")
                '\t' -> b.append("\\t")
                '<' -> b.append("\\u003c") // survives an HTML <script> body (no raw '<' ever)
                '\u2028' -> b.append("\\u2028") // JS line terminators: valid in JSON, invalid in JS
                '\u2029' -> b.append("\\u2029") //   string literals pre-ES2019
                else ->
                    if (c.code < 0x20 || c.code == 0x7F) {
                        b.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                    } else {
                        b.append(c)
                    }
            }
        }
        b.append('"')
        return b.toString()
    }

    /** A JSON number for a finite Double/Float, else `null` (NaN/Infinity aren't valid JSON). */
    fun num(v: Double?): String = if (v == null || v.isNaN() || v.isInfinite()) "null" else v.toString()

    fun num(v: Float?): String = if (v == null || v.isNaN() || v.isInfinite()) "null" else v.toString()

    /** Minimal builder for a JSON object; [raw] splices an already-JSON fragment (arrays/objects). */
    @Suppress("TooManyFunctions") // fluent typed-field setters: one per JSON value type
    class Obj {
        private val b = StringBuilder("{")
        private var first = true

        private fun key(k: String): StringBuilder {
            // A comma goes before every key except the first, so no trailing comma is produced.
            if (!first) b.append(',')
            first = false
            return b.append(quote(k)).append(':')
        }

        fun str(
            k: String,
            v: String?,
        ): Obj {
            // A null value is written as the JSON literal null, not as the quoted string "null".
            key(k).append(if (v == null) "null" else quote(v))
            return this
        }

        fun num(
            k: String,
            v: Double?,
        ): Obj {
            key(k).append(JsonText.num(v))
            return this
        }

        fun num(
            k: String,
            v: Float?,
        ): Obj {
            key(k).append(JsonText.num(v))
            return this
        }

        fun num(
            k: String,
            v: Long?,
        ): Obj {
            key(k).append(v?.toString() ?: "null")
            return this
        }

        fun num(
            k: String,
            v: Int?,
        ): Obj {
            key(k).append(v?.toString() ?: "null")
            return this
        }

        fun bool(
            k: String,
            v: Boolean?,
        ): Obj {
            key(k).append(v?.toString() ?: "null")
            return this
        }

        /** Splice a pre-built JSON fragment (object/array/number/bool) verbatim as the value. */
        fun raw(
            k: String,
            json: String,
        ): Obj {
            // The fragment is appended unchecked, so the result is valid JSON only when json is
            // exactly one valid value.
            key(k).append(json)
            return this
        }

        // This copies the buffer, so the builder stays open. Later fields can still be added, and
        // each call closes a fresh copy.
        override fun toString(): String = StringBuilder(b).append('}').toString()
    }
}
