/*
 * Checks an entered key. Input of 1 to 80 digits passes if it matches the device license's master
 * key (or the built-in key when that is blank), or if TargetAction accepts it.
 */
package app.solralor.ui

import app.common.CommonUtils
import mx.com.nornelia.solralor.SolralorApp

class ClaveValidator(private val clave: String, private val app: SolralorApp) {
    suspend operator fun invoke(): Boolean {

    // A failed query yields null, so the built-in key applies.
    val licenseClave = runCatching {

        app.queryExecutor.query("SELECT IFNULL(clavemaestra,'') AS clavemaestra FROM licencias_tv WHERE id_dispositivo=%s LIMIT 1", listOf(app.apiClient.deviceId)).firstOrNull()?.let { row ->

            CommonUtils.getIgnoreCaseValue(row, "clavemaestra")

        }

    }.getOrNull()

    if (clave.length !in 1..80 || clave.any { it !in '0'..'9' }) return false

    // The device license may define its own master key; otherwise the built-in one applies
    val fallback = licenseClave?.trim()?.takeIf { key -> key.isNotEmpty() } ?: "27063110"

    return clave == fallback || TargetAction(0, app, clave).invoke() as Boolean

}
}
