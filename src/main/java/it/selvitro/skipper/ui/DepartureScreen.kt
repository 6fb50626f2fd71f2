/*
 * Display helpers for booking screens: a group colour palette, Italian date and euro formatting,
 * and mapping a booking status to a chip label and tone.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/**
 * Palette for booking groups.
 */
val SEAT_GROUP_PALETTE: List<Color> = listOf(
    BkColor.azure,
    BkColor.teal,
    BkColor.amber,
    BkColor.violet,
    BkColor.ok,
)

/** Formats an ISO date in Italian; falls back to the raw value if it can't be parsed. */
fun humanDate(wire: String): String = runCatching {
    // LocalDate.parse accepts only ISO dates such as 2024-06-01; any parse failure returns the
    // input unchanged.
    LocalDate.parse(wire).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
}.getOrElse { wire }

fun euro(value: Double): String {
    val format = NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
        currency = Currency.getInstance("EUR")
        // Whole amounts print without cents: 120.0 has no remainder and shows no decimals, while
        // 120.5 shows two.
        maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
    }
    return format.format(value)
}

/** Booking status → chip label and tone. */
fun bookingStatusLabel(status: String?, depositPaid: Boolean): Pair<String, BkChipTone> = when {
    status == "cancelled" -> "Annullata" to BkChipTone.Danger
    // Cancelled is checked first, so it wins over a paid deposit; a pending booking with its
    // deposit paid shows as confirmed.
    status == "confirmed" || depositPaid -> "Confermata" to BkChipTone.Ok
    // An unknown status is shown as its raw text, and a null status as a dash.
    status == "pending" -> "In attesa" to BkChipTone.Amber
    else -> (status ?: "—") to BkChipTone.Neutral
}
