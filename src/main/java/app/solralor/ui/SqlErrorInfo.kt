package app.solralor.ui

/** Title and description of an SQL error, flagged when it was a timeout. */
data class SqlErrorInfo(
    val title: String,
    val description: String,
    val isTimeout: Boolean,
) {
    /**
     * The labels in the printed form differ from the property names.
     */
    override fun toString(): String =
        "SqlErrorMovil(titulo=$title, descripcion=$description, isTimeout=$isTimeout)"
}
