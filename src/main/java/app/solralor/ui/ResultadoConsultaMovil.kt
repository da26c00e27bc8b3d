/*
 * Query result as rows of column-to-value maps plus optional error details, both empty by default.
 */
package app.solralor.ui

data class ResultadoConsultaMovil(
    val datos: List<Map<String, Any?>> = emptyList(),
    val error: SqlErrorInfo? = null
)
