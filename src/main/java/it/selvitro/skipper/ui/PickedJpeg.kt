/*
 * Holds base64 JPEG text and builds a data URL from it.
 */
package it.selvitro.skipper.ui

data class PickedJpeg(val base64: String) {
    /**
     * Built again on each read and never cached.
     */
    val dataUrl: String get() = "data:image/jpeg;base64,$base64"
}
