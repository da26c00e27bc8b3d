/*
 * Pairs SQL text with the values bound to its placeholders.
 */
package app.solralor.ui

data class PreparedQuery(val sql: String, val params: ArrayList<Any?>) {
    override fun toString(): String = "ConsultaPreparada(sql=$sql, parametros=$params)"
}
