/*
 * Turns calendar data into Italian display strings: day titles, weather lines, outing amounts and
 * summaries, and month keys shifted by whole months. Only romeToday reads the clock, using the
 * private Europe/Rome zone.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.CalendarWeather
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** Helpers di testo Italiano per la Calendar. */
object CalendarText {
    /** "2026-05-12" -> "Martedì 12 maggio" */
    fun dayTitle(key: String): String {
        // A key that fails to parse is returned unchanged instead of throwing.
        val date = runCatching { LocalDate.parse(key) }.getOrNull() ?: return key
        val s = "${date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ITALIAN)} " +
            "${date.dayOfMonth} " +
            date.month.getDisplayName(TextStyle.FULL, Locale.ITALIAN)
        // Only the first character is capitalised, e.g. "martedì 12 maggio" becomes "Martedì 12
        // maggio".
        return s.replaceFirstChar { it.titlecase(Locale.ITALIAN) }
    }

    fun weatherLine(w: CalendarWeather): String = "${w.wind} kn · mare ${w.sea}"

    fun amount(o: CalendarOuting): String {
        // Sold seats fall back to guests when seats is null, and a count of 1 takes the singular.
        if (o.kind == "seat") return "${o.seats?.sold ?: o.guests} ${if ((o.seats?.sold ?: o.guests) == 1) "posto" else "posti"}"
        // Zero or negative net amounts give an empty string.
        if (o.amountNet <= 0) return ""
        val n = Math.round(o.amountNet)
        // punti come separatore delle migliaia + € finale
        val str = n.toString()
        // 1234567 reversed is "7654321", chunked to "765.432.1", reversed to "1.234.567".
        val withDots = str.reversed().chunked(3).joinToString(".").reversed()
        return "$withDots €"
    }

    fun meta(o: CalendarOuting): String = buildList {
        if (o.kind == "seat") {
            o.seats?.let { add("Posti venduti ${it.sold} di ${it.total}") }
            if (!o.pickup.isNullOrEmpty()) add("partenza ${o.pickup}")
        } else {
            if (!o.formatLabel.isNullOrEmpty()) add(o.formatLabel)
            if (o.guests > 0) add("${o.guests} ${if (o.guests == 1) "persona" else "persone"}")
            if (!o.pickup.isNullOrEmpty()) add("imbarco ${o.pickup}")
        }
    }.joinToString(" · ")

    /** "2026-06" spostato di `by` mesi */
    fun shiftMonth(month: String, by: Int): String {
        // Any input not yielding exactly two integers is returned as is.
        val parts = month.split("-").mapNotNull { it.toIntOrNull() }
        if (parts.size != 2) return month
        // Counts months from year zero: "2026-01" by -1 gives 24311, so y=2025 and m=12.
        val total = parts[0] * 12 + (parts[1] - 1) + by
        val y = total / 12
        val m = total % 12 + 1
        return "%04d-%02d".format(Locale.ROOT, y, m)
    }

    /** "oggi" nel fuso Rome, come iso yyyy-MM-dd. */
    fun romeToday(): String = LocalDate.now(rome).toString()

    private val rome = ZoneId.of("Europe/Rome")
}
