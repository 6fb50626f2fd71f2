/*
 * Holds the fixed ARGB colors for the skipper screens, and every value here is fully opaque.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.graphics.Color

// Colori specifici della UI skipper.
object SkipperColor {
    val teal = Color(0xFF0E9AA3)
    val glowCyan = Color(0xFF4FD8E3)
    /**
     * These three colors are the ink, background and border of the pending style.
     */
    val pendingInk = Color(0xFF8A5A00)
    val pendingBg = Color(0xFFFFF4DB)
    val pendingLine = Color(0xFFF1C96B)
    val switchOff = Color(0xFFD5DBE5)
    val amberText = Color(0xFF9A5B00)
}
