/*
 * Holds one QueryExecutor in a read-only property so it can be passed as a single value.
 */
package app.solralor.ui

class SqlHolder(val sql: QueryExecutor)
