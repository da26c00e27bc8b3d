package mx.com.nornelia.solralor.sql

/**
 * The host side that MySqlAndroidClient runs on: each operation takes a JSON object and answers
 * with one.
 */
interface Plataforma {
    fun call(op: String, json: String): String
}
