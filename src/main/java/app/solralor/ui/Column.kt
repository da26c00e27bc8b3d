package app.solralor.ui

/** A result set column: its name, and whether its values are bytes sent as Base64. */
internal class Column(val name: String, val binary: Boolean)
