/*
 * Scaling choices for images, each paired with its on-screen label.
 */
package app.solralor.ui

enum class ImageFit(val label: String) {
    FIT_CENTER("Completa"),
    CENTER_CROP("Llenar"),
    FIT_XY("Estirar"),
}
