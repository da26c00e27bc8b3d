package app.solralor.ui

// ══════════════════════════════════════════════════════
// MODELOS
// ══════════════════════════════════════════════════════

data class ActualizacionSolralor(
    val version: String,
    val apk: String,
    val cambios: String,
    val requerida: Boolean
)
