/*
 * Caches license state in private shared preferences and checks it locally. refresh fetches the
 * validation JSON for this device id, stores every field under the "nornelia_movil_lic_" prefix
 * along with a timestamp, and then re-checks that stored state through isActive. getStatusText and
 * getPaymentLink only read what the last refresh stored.
 */
package app.solralor.ui

import android.content.Context
import java.net.URLEncoder
import java.time.LocalDate
import java.time.OffsetDateTime

class LicenseManager(val context: Context) {
    private val http = ViewFactory
    val prefs = context.getSharedPreferences("nornelia_movil_licencia", Context.MODE_PRIVATE)
    /**
     * Computed on first access and reused after that. The cast throws if the call returns anything
     * other than a String.
     */
    val deviceId by lazy { TaskRunner(4, this)() as String }

    fun isActive(): Boolean {
        val active = prefs.getBoolean("nornelia_movil_lic_activa", false)
        val dueText = prefs.getString("nornelia_movil_lic_vence", "") ?: ""
        val today = LocalDate.now()
        // Only the first 10 characters are parsed, as an ISO date. A missing or malformed date
        // falls back to yesterday, which makes isActive false. A due date of today still counts as
        // active.
        val due = runCatching { LocalDate.parse(dueText.take(10)) }.getOrDefault(today.minusDays(1))
        return active && !due.isBefore(today)
    }

    fun getStatusText(): String {
        if (!isActive()) return "Sin licencia vigente"
        val tipo = if (prefs.getBoolean("nornelia_movil_lic_demo", false)) "Demo" else "Activa"
        return "$tipo · vence ${prefs.getString("nornelia_movil_lic_vence", "").orEmpty().take(10)}"
    }

    fun getPaymentLink(): String = prefs.getString("nornelia_movil_lic_link", "").orEmpty()

    /**
     * Synchronized on this instance, so two refreshes cannot interleave their preference writes.
     */
    @Synchronized
    fun refresh(): Boolean {
        val encodedId = URLEncoder.encode(deviceId, "UTF-8")
        val body = http.requestJson(
            "https://licencias.example/api/tv_validar_licencia.php?id_dispositivo=$encodedId",
            null,
            8_000,
        )
        // The license counts as active only when both flags are true; a missing key reads as
        // false.
        val result = body.optBoolean("ok", false) && body.optBoolean("activa", false)
        val values = mapOf(
            "activa" to result,
            "demo" to body.optBoolean("es_demo", false),
            "plan" to body.optString("tipo_plan", ""),
            "precio" to body.optString("precio", ""),
            "moneda" to body.optString("moneda", ""),
            "periodo" to body.optString("periodo_dias", ""),
            "vence" to body.optString("vence", ""),
            "link" to body.optString("link_pago", ""),
        )
        val editor = prefs.edit()
            .putBoolean("nornelia_movil_lic_activa", values.getValue("activa") as Boolean)
            .putBoolean("nornelia_movil_lic_demo", values.getValue("demo") as Boolean)
        // Skips the two booleans written above and stores the rest as strings. For example,
        // "vence" becomes "nornelia_movil_lic_vence", the key that isActive reads.
        for ((suffix, value) in values) {
            if (suffix != "activa" && suffix != "demo") {
                editor.putString("nornelia_movil_lic_$suffix", value as String)
            }
        }
        // commit writes synchronously and returns false on failure, which makes check throw
        // IllegalStateException.
        check(editor.putString("nornelia_movil_lic_ultima_validacion", OffsetDateTime.now().toString()).commit())
        // Requires both the server's flag and an unexpired stored date.
        return result && isActive()
    }
}
