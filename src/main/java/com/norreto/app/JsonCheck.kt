package com.norreto.app

/**
 * Strict RFC 8259 JSON reader — structural validation plus the two queries callers need: which
 * top-level members an object has (duplicates rejected) and the decoded value of one of them.
 * Kept apart from [JsonText] (the serializer).
 *
 * Rejects documents holding one value followed by anything other than whitespace, bare tokens
 * ("NaN", "undefined"), unquoted keys, trailing commas, leading zeros ("01"), and malformed
 * numbers ("1." ".5"). A failed parse gives null from [members], false from [isValue] and null
 * from [string].
 */
object JsonCheck {
    /**
     * Nesting limit that keeps recursion bounded: a deeper document fails as Bad instead of
     * exhausting the stack. The top value counts as depth 1, and members of the top object as
     * depth 2.
     */
    private const val MAX_DEPTH = 64

    /** Unique top-level members (name to raw JSON value) in document order, or null when the text
     *  is not one strict JSON object (or repeats a member, or has content after it). */
    fun members(s: String): LinkedHashMap<String, String>? =
        try {
            Reader(s).topObject()
        } catch (_: Bad) {
            null
        }

    /** True when [s] is exactly one strict JSON value (leading/trailing whitespace allowed). */
    fun isValue(s: String): Boolean =
        try {
            Reader(s).wholeValue()
            true
        } catch (_: Bad) {
            false
        }

    /**
     * Decoded value when [raw] is a JSON string, null for anything else (including invalid JSON).
     */
    fun string(raw: String?): String? =
        if (raw == null) {
            null
        } else {
            try {
                val r = Reader(raw)
                // No whitespace is skipped around the string, so a raw value with surrounding
                // spaces gives null. Values from members never carry any.
                val v = r.readString()
                r.end()
                v
            } catch (_: Bad) {
                null
            }
        }

    // Decoded string value of one top-level member; empty when the body is null, not a strict
    // object, lacks the member, or the member is not a JSON string.
    fun field(
        json: String?,
        name: String,
    ): String {
        if (json == null) return ""
        return string(members(json)?.get(name)) ?: ""
    }

    private class Bad : Exception() {
        /**
         * Bad only drives control flow back to the public entry points, so skipping the stack
         * capture keeps each rejection cheap.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    @Suppress("TooManyFunctions", "ThrowsCount")
    private class Reader(val s: String) {
        var i = 0

        fun fail(): Nothing = throw Bad()

        /**
         * At the end this returns NUL, which matches no digit, sign, dot or exponent test, so
         * number scanning stops there without an explicit bounds check.
         */
        fun peek(): Char = if (i < s.length) s[i] else '\u0000'

        fun atEnd(): Boolean = i >= s.length

        /** RFC 8259 whitespace only: space, tab, line feed and carriage return. */
        fun ws() {
            while (i < s.length) {
                val c = s[i]
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') i++ else return
            }
        }

        fun expect(c: Char) {
            if (atEnd() || s[i] != c) fail()
            i++
        }

        fun end() {
            if (i != s.length) fail()
        }

        fun wholeValue() {
            ws()
            value(1)
            ws()
            end()
        }

        fun topObject(): LinkedHashMap<String, String> {
            val out = LinkedHashMap<String, String>()
            ws()
            expect('{')
            ws()
            // An empty object may still be followed only by whitespace.
            if (!atEnd() && s[i] == '}') {
                i++
                ws()
                end()
                return out
            }
            while (true) {
                ws()
                val name = readString()
                ws()
                expect(':')
                ws()
                val start = i
                value(2)
                // put returns the earlier value for a repeated name, so any duplicate member
                // rejects the whole document. The stored raw value stops at the value's last
                // character, before any whitespace.
                if (out.put(name, s.substring(start, i)) != null) fail()
                ws()
                if (atEnd()) fail()
                // The separator is consumed here. After ',' the loop demands a quoted name, which
                // is how a trailing comma like {"a":1,} fails.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> break
                    else -> fail()
                }
            }
            ws()
            end()
            return out
        }

        fun value(depth: Int) {
            // The end check must come before the s[i] read below.
            if (depth > MAX_DEPTH || atEnd()) fail()
            when (s[i]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> skipString()
                't' -> word("true")
                'f' -> word("false")
                'n' -> word("null")
                else -> number()
            }
        }

        fun obj(depth: Int) {
            expect('{')
            ws()
            if (!atEnd() && s[i] == '}') {
                i++
                return
            }
            while (true) {
                ws()
                skipString()
                ws()
                expect(':')
                ws()
                value(depth + 1)
                ws()
                if (atEnd()) fail()
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return
                    else -> fail()
                }
            }
        }

        fun arr(depth: Int) {
            expect('[')
            ws()
            if (!atEnd() && s[i] == ']') {
                i++
                return
            }
            while (true) {
                ws()
                value(depth + 1)
                ws()
                if (atEnd()) fail()
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return
                    else -> fail()
                }
            }
        }

        fun word(w: String) {
            // Only the word itself is matched. In "trueX" the stray 'X' is rejected by the
            // caller's separator check.
            if (!s.startsWith(w, i)) fail()
            i += w.length
        }

        fun digits() {
            if (peek() !in '0'..'9') fail()
            while (peek() in '0'..'9') i++
        }

        // RFC 8259 number: '-'? int ('.' digits)? ([eE][+-]? digits)?, with no leading zeros.
        fun number() {
            // A lone '-' fails in the when below. For "01" only the '0' is taken, and the caller
            // then fails on the unexpected '1'.
            if (peek() == '-') i++
            when (peek()) {
                '0' -> i++
                in '1'..'9' -> while (peek() in '0'..'9') i++
                else -> fail()
            }
            if (peek() == '.') {
                i++
                digits()
            }
            if (peek() == 'e' || peek() == 'E') {
                i++
                if (peek() == '+' || peek() == '-') i++
                digits()
            }
        }

        /**
         * Passing null validates the string and moves past it without building the decoded text.
         */
        fun skipString() = readString(null)

        fun readString(): String {
            val b = StringBuilder()
            readString(b)
            return b.toString()
        }

        private fun hex(c: Char) =
            when (c) {
                in '0'..'9' -> c - '0'
                in 'a'..'f' -> c - 'a' + 10
                in 'A'..'F' -> c - 'A' + 10
                else -> fail()
            }

        fun readString(out: StringBuilder?) {
            expect('"')
            while (true) {
                if (atEnd()) fail()
                val c = s[i++]
                if (c == '"') return
                if (c != '\\') {
                    if (c < ' ') fail() // raw control characters are invalid inside strings
                    out?.append(c)
                    continue
                }
                if (atEnd()) fail()
                when (val e = s[i++]) {
                    '"', '\\', '/' -> out?.append(e)
                    'b' -> out?.append('\b')
                    'f' -> out?.append('\u000C')
                    'n' -> out?.append('\n')
                    'r' -> out?.append('\r')
                    't' -> out?.append('\t')
                    'u' -> {
                        if (i + 4 > s.length) fail()
                        var code = 0
                        repeat(4) { code = code * 16 + hex(s[i++]) }
                        out?.append(code.toChar())
                    }
                    else -> fail()
                }
            }
        }
    }
}
