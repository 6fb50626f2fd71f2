/*
 * Maps calendar kind and status strings to the colours used for dots, accents and status tags.
 * Most entries reuse shared BkColor tokens. Each background is its accent colour with low alpha.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.graphics.Color

import it.selvitro.core.design.BkColor

/**
 * Palette del calendario. Accenti e neutri riusano i token condivisi di [BkColor]
 * (`ok`/`azure`/`amber`/`card2`); il testo dei tag "in attesa" usa [SkipperColor.amberText].
 */
internal object CalendarPalette {
    val free = BkColor.ok
    /**
     * Backgrounds use alpha 0.11 to 0.14 over their matching accent.
     */
    val freeBg = BkColor.ok.copy(alpha = 0.11f)
    val booked = BkColor.azure
    val bookedBg = BkColor.azure.copy(alpha = 0.12f)
    val wait = BkColor.amber
    val waitBg = BkColor.amber.copy(alpha = 0.14f)
    val closed = Color(0xFFDFE5EE)
    val past = BkColor.card2

    /**
     * Any kind other than "free" or "waiting", unknown ones included, gets the booked colour.
     */
    fun dot(kind: String): Color = when (kind) {
        "free" -> free
        "waiting" -> wait
        else -> booked
    }

    fun accent(status: String): Color = when (status) {
        "awaiting_deposit", "waiting" -> wait
        else -> booked
    }

    // (foreground, background) del tag di stato in scheda.
    fun tag(status: String): Pair<Color, Color> = when (status) {
        "confirmed" -> booked to bookedBg
        "awaiting_deposit", "waiting" -> SkipperColor.amberText to waitBg
        else -> BkColor.muted to BkColor.fieldBg
    }
}
