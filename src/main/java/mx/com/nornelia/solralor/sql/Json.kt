/*
 * parse walks the text with a recursive descent Parser that moves one index forward, and throws
 * IllegalArgumentException with that index at the first invalid character. stringify walks maps,
 * iterables and scalars back into text, writing any other object as a string. Json.Number keeps a
 * number's exact text through a parse and write round trip. The top-level helpers read fields from
 * parsed maps and fall back to empty or default values instead of throwing.
 */
package mx.com.nornelia.solralor.sql

/**
 * JSON for the platform calls: objects become maps in their order, arrays lists, and numbers
 * [Json.Number] so that their text reaches SQL unchanged.
 */
object Json {
    /**
     * Follows the JSON number grammar: an optional minus, no leading zeros, and an optional
     * fraction and exponent, as in "-12.5e3". For "012" it matches only "0", and the leftover
     * digits then fail the parse.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    /**
     * Holds the matched text unchanged. write appends it through toString, so "1.50" goes out
     * again as 1.50, not reformatted.
     */
    class Number(val text: String) {
        override fun toString() = text
    }

    /**
     * Throws when the top level is not an object, for example "[1]" or "3".
     */
    @Suppress("UNCHECKED_CAST")
    fun obj(json: String): Map<String, Any?> =
        parse(json) as? Map<String, Any?> ?: throw IllegalArgumentException("Se esperaba un objeto JSON")

    fun parse(json: String): Any? = Parser(json).document()

    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            // Inside Json, a bare Number refers to Json.Number, so kotlin.Number is named in full.
            // null, Booleans and both number kinds are written through their toString, giving
            // null, true, false or the digits.
            null, is Boolean, is Number, is kotlin.Number -> out.append(value)
            is Map<*, *> -> {
                out.append('{')
                // Keys are written through toString, so a non-string key becomes its text and a
                // null key becomes "null".
                value.entries.forEachIndexed { i, (key, item) ->
                    if (i > 0) out.append(',')
                    writeString(out, key.toString())
                    out.append(':')
                    write(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    write(out, item)
                }
                out.append(']')
            }
            else -> writeString(out, value.toString())
        }
    }

    private fun writeString(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when {
                // Quote and backslash get a backslash in front; every other printable character is
                // copied as is.
                c == '"' || c == '\\' -> out.append('\\').append(c)
                c < ' ' -> out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    private class Parser(private val source: String) {
        private var index = 0

        /**
         * Only whitespace may follow the top-level value, so "1 2" fails at index 2.
         */
        fun document(): Any? = value().also {
            skip()
            if (index < source.length) fail()
        }

        /**
         * getOrNull gives null past the end, which falls to the number branch and fails there, so
         * empty input is rejected.
         */
        private fun value(): Any? {
            skip()
            return when (source.getOrNull(index)) {
                '{' -> LinkedHashMap<String, Any?>().also { map ->
                    index++
                    if (!consume('}')) {
                        // Pairs are read until no comma follows. A trailing comma, as in {"a":1,},
                        // fails because string() then finds no opening quote.
                        do {
                            skip()
                            val key = string()
                            expect(':')
                            // A repeated key overwrites the earlier value, and the LinkedHashMap
                            // keeps the key at its first position.
                            map[key] = value()
                        } while (consume(','))
                        expect('}')
                    }
                }
                '[' -> ArrayList<Any?>().also { list ->
                    index++
                    if (!consume(']')) {
                        // A trailing comma, as in [1,], fails because value() then finds no valid
                        // start.
                        do list += value() while (consume(','))
                        expect(']')
                    }
                }
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> {
                    // matchAt anchors the regex at the current index, so the number must begin
                    // exactly there.
                    val number = NUMBER.matchAt(source, index) ?: fail()
                    index = number.range.last + 1
                    Number(number.value)
                }
            }
        }

        private fun string(): String {
            if (source.getOrNull(index) != '"') fail()
            index++
            val out = StringBuilder()
            while (true) {
                when (val c = source.getOrNull(index++) ?: fail()) {
                    '"' -> return out.toString()
                    '\\' -> out.append(
                        when (source.getOrNull(index++)) {
                            '"' -> '"'
                            '\\' -> '\\'
                            '/' -> '/'
                            'b' -> '\b'
                            'f' -> '\u000c'
                            'n' -> '\n'
                            'r' -> '\r'
                            't' -> '\t'
                            'u' -> source.substring(index, index + 4).toInt(16).toChar().also { index += 4 }
                            else -> fail()
                        }
                    )
                    else -> out.append(c)
                }
            }
        }

        private fun literal(word: String, value: Any?): Any? {
            // A partial word such as "tru" or "nul" fails here.
            if (!source.startsWith(word, index)) fail()
            index += word.length
            return value
        }

        private fun skip() {
            while (index < source.length && source[index].isWhitespace()) index++
        }

        /**
         * Whitespace is skipped before looking, so callers never skip it themselves.
         */
        private fun consume(c: Char): Boolean {
            skip()
            if (source.getOrNull(index) != c) return false
            index++
            return true
        }

        private fun expect(c: Char) {
            if (!consume(c)) fail()
        }

        /**
         * The reported position is the index where reading stopped, which is just past the
         * offending character after an index++.
         */
        private fun fail(): Nothing = throw IllegalArgumentException("JSON inválido en la posición $index")
    }
}

/** The value as text, or "" when it is missing or null. */
fun text(map: Map<String, Any?>, key: String): String = map[key]?.toString().orEmpty()

/**
 * The value's text must parse as an Int: a Number "12" gives 12, while "12.0", "abc", a missing
 * key or null give the default.
 */
fun int(map: Map<String, Any?>, key: String, default: Int): Int = map[key]?.toString()?.toIntOrNull() ?: default

/**
 * True only for a Boolean true. The string "true" or the number 1 gives false.
 */
fun bool(map: Map<String, Any?>, key: String): Boolean = map[key] == true

/** The objects of a JSON array; anything else gives no rows. */
fun rows(value: Any?): List<Map<String, Any?>> =
    (value as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
