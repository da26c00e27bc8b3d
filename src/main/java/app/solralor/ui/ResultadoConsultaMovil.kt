package app.solralor.ui

data class ResultadoConsultaMovil(
    val datos: List<Any> = emptyList(),
    val error: SqlErrorInfo? = null
)
