/*
 * Signals an SQL failure with a message and optional underlying cause.
 */
package app.solralor.ui

internal class SqlException(message: String, cause: Throwable? = null) : Exception(message, cause)
