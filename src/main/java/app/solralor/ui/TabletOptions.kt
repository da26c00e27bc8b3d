/*
 * Holds the tablet display options, and toString prints them with Spanish field labels.
 */
package app.solralor.ui

data class TabletOptions(
    val protector: Boolean,
    val seconds: Int,
    val ownKeyboard: Boolean,
    val photoMode: ImageFit,
) {
    override fun toString(): String =
        "OpcionesTableta(protector=$protector, segundos=$seconds, tecladoPropio=$ownKeyboard, modoFoto=$photoMode)"
}
