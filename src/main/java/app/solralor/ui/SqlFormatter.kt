/*
 * Inlines parameters into a SQL string by scanning it character by character. Each ? or %s
 * placeholder is replaced with a literal, while quoted text and comments are copied unchanged. One
 * counter serves both placeholder kinds, so parameters are consumed in order of appearance, and
 * their number must match exactly.
 */
package app.solralor.ui

import mx.com.nornelia.solralor.sql.Json
import mx.com.nornelia.solralor.sql.ValueMapper

internal object SqlFormatter {
    /**
     * For example, SELECT ? -- x?\n with [5] gives SELECT 5 -- x?\n, because the second ? sits
     * inside a line comment.
     */
    fun bindParams(sql: String, params: List<Any?>): String {
        val output = StringBuilder()
        var index = 0
        var next = 0
        var quote: Char? = null
        // 0: code, 1: line comment, 2: block comment
        var comment = 0
        while (index < sql.length) {
            val current = sql[index]
            val following = sql.getOrNull(index + 1)
            when {
                comment == 1 -> {
                    output.append(current)
                    if (current == '\n') comment = 0
                }
                comment == 2 -> {
                    output.append(current)
                    if (current == '*' && following == '/') {
                        output.append('/')
                        index++
                        comment = 0
                    }
                }
                quote != null -> {
                    output.append(current)
                    // A backslash copies the next character too, so an escaped quote does not
                    // close the string.
                    if (current == '\\' && following != null) {
                        output.append(following)
                        index++
                    } else if (current == quote) {
                        // A doubled quote, as in 'it''s', is an escaped quote and the string stays
                        // open.
                        if (following == quote) {
                            output.append(following)
                            index++
                        } else {
                            quote = null
                        }
                    }
                }
                current == '\'' || current == '"' || current == '`' -> {
                    quote = current
                    output.append(current)
                }
                current == '#' -> {
                    output.append(current)
                    comment = 1
                }
                // Two dashes open a comment only when whitespace follows them, so a--b stays code.
                current == '-' && following == '-' && sql.getOrNull(index + 2)?.isWhitespace() == true -> {
                    output.append(current)
                    comment = 1
                }
                current == '/' && following == '*' -> {
                    output.append("/*")
                    index++
                    comment = 2
                }
                current == '%' && following == 's' -> {
                    // Too few parameters throw here, or through require for ?, both as
                    // IllegalArgumentException; leftover parameters throw after the loop.
                    if (next >= params.size) throw IllegalArgumentException("Faltan parámetros SQL")
                    output.append(params[next].toSqlLiteral())
                    index++
                    next++
                }
                current == '?' -> {
                    require(next < params.size)
                    output.append(params[next].toSqlLiteral())
                    next++
                }
                else -> output.append(current)
            }
            index++
        }
        if (next != params.size) throw IllegalArgumentException("Sobran parámetros SQL")
        return output.toString()
    }

    /**
     * Booleans become 1 or 0, and Json.Number keeps its own text. Any other non-number value is
     * converted from its toString UTF-8 bytes, and empty text becomes ''.
     */
    private fun Any?.toSqlLiteral(): String = when (this) {
        null -> "NULL"
        is Boolean -> if (this) "1" else "0"
        is Json.Number -> text
        is Number -> toString()
        else -> {
            // Text is sent as a hex literal, so it needs no quoting or escaping.
            val bytes = toString().encodeToByteArray()
            val hex = bytes.joinToString("", transform = ValueMapper(3))
            if (hex.isEmpty()) "''" else "CONVERT(0x$hex USING utf8mb4)"
        }
    }
}
