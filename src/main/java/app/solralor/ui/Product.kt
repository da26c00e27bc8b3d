/*
 * Immutable product record with a decimal price, a unit, a list number and a local flag.
 */
package app.solralor.ui

import java.math.BigDecimal

data class Product(
    val code: String,
    val name: String,
    val price: BigDecimal,
    val unit: String,
    val list: Int,
    val local: Boolean
)
