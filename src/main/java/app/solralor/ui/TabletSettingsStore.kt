/*
 * Loads and saves tablet options in a private SharedPreferences file, using defaults for missing
 * keys.
 */
package app.solralor.ui

import android.content.Context

class TabletSettingsStore(context: Context) {
    val prefs = context.getSharedPreferences("solralor_tableta_v1", Context.MODE_PRIVATE)

    fun loadSettings(): TabletOptions = TabletOptions(
        protector = prefs.getBoolean("protector", false),
        seconds = prefs.getInt("segundos", 60).coerceIn(15, 3600),
        ownKeyboard = prefs.getBoolean("teclado_propio", true),
        photoMode = prefs.getString("modo_foto", null).let { stored -> ImageFit.entries.firstOrNull { it.name == stored } }
            ?: ImageFit.FIT_CENTER
    )

    fun saveSettings(options: TabletOptions) {
        // Unlike loading, saving rejects out-of-range seconds rather than clamping them.
        if (options.seconds !in 15..3600) {
            throw IllegalArgumentException("El tiempo debe estar entre 15 y 3600 segundos.")
        }
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(
            prefs.edit()
                .putBoolean("protector", options.protector)
                .putInt("segundos", options.seconds)
                .putBoolean("teclado_propio", options.ownKeyboard)
                .putString("modo_foto", options.photoMode.name)
                .commit()
        )
    }
}
