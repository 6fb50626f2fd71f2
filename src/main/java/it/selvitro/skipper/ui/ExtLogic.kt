/*
 * Pure formatting and parsing helpers for the skipper UI that turn raw service, booking and fleet
 * data into Italian display strings and normalized values. Month navigation works on year-month
 * keys in the shared MONTH_FORMAT, with the current key taken in SKIPPER_ROME_ZONE. Parsers such
 * as parseEuro, normalizeTime and locationSlug return null for input they cannot read. Date
 * formatters fall back to the raw input or null. None of the functions keep state, so they can be
 * called in any order.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BkBookingService
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.ExtService
import java.text.Normalizer
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One pattern both writes and parses month keys, so currentMonthKey output can always be fed back
 * into shiftMonth.
 */
private val MONTH_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM")

/** Parse importo "50", "50,50", "50.50", spazi → Double?. */
fun parseEuro(raw: String): Double? {
    // Spaces are stripped first, so "1 234,50" becomes "1234,50" before separators are classified.
    val t = raw.trim().replace(" ", "")
    if (t.isEmpty()) return null
    val lastComma = t.lastIndexOf(',')
    val lastDot = t.lastIndexOf('.')
    // When both separators are present, the later one is the decimal mark: "1.234,50" gives
    // "1234.50" and "1,234.50" also gives "1234.50".
    val normalized = when {
        lastComma >= 0 && lastDot >= 0 ->
            if (lastComma > lastDot) t.replace(".", "").replace(',', '.') else t.replace(",", "")
        lastComma >= 0 -> t.replace(',', '.')
        // A single dot followed by exactly three digits counts as thousands, so "1.500" gives
        // 1500.0 while "19.5" stays 19.5.
        lastDot >= 0 -> {
            val dots = t.count { it == '.' }
            val afterDot = t.length - lastDot - 1
            // più separatori o miglia con 3 cifre → migliaia; altrimenti decimale (19.5, 100.50)
            if (dots <= 1 && afterDot != 3) t else t.replace(".", "")
        }
        else -> t
    }
    // Anything still non-numeric after normalization, such as letters or stray symbols, yields
    // null rather than throwing.
    return normalized.toDoubleOrNull()
}

fun extKindLabel(kind: String): String =
    when (kind) {
        "tour" -> "Tour"
        "charter" -> "Privata"
        "transfer" -> "Transfer"
        else -> "Servizio"
    }

/** Titolo per la lista. */
fun extTitle(s: ExtService): String {
    // A charter with a format label always shows that label, even when tourName is set.
    val what = if (s.kind == "charter" && s.charterFormatLabel != null) {
        "Privata · ${s.charterFormatLabel}"
    } else {
        s.tourName?.takeIf { it.isNotEmpty() } ?: extKindLabel(s.kind)
    }
    // A boat name takes precedence over an external operator, so both are never shown together.
    return when {
        s.boatName != null -> "$what · ${s.boatName}"
        s.externalOperatorName != null -> "$what · fuori · ${s.externalOperatorName}"
        else -> what
    }
}

fun extChannelLabel(s: ExtService): String = s.supplierName ?: "Diretto"

fun currentMonthKey(): String =
    YearMonth.now(SKIPPER_ROME_ZONE).format(MONTH_FORMAT)

/**
 * An unparsable key comes back unchanged. A negative delta moves backwards and crosses year
 * boundaries, so delta -1 from January gives December of the previous year.
 */
fun shiftMonth(key: String, delta: Int): String =
    runCatching {
        YearMonth.parse(key, MONTH_FORMAT).plusMonths(delta.toLong()).format(MONTH_FORMAT)
    }.getOrDefault(key)

/**
 * Null means the external count is not known yet, so a generic to-do list is shown instead of a
 * number.
 */
fun accountingTodoLine(externalCount: Int?): String =
    when (externalCount) {
        null -> "incassi, fornitori, operatori esterni"
        0 -> "nessun servizio esterno oggi"
        1 -> "1 servizio esterno oggi"
        else -> "$externalCount servizi esterni oggi"
    }

fun monthCountLine(count: Int, extCount: Int): String =
    when (count) {
        0 -> "nessun servizio"
        1 -> "1 servizio" + if (extCount > 0) " · 1 esterno" else ""
        else -> {
            val ext = when (extCount) {
                0 -> ""
                1 -> " · 1 esterno"
                else -> " · $extCount esterni"
            }
            "$count servizi$ext"
        }
    }

/** "2026-07-18" → "18 luglio 2026" */
fun extDayLabel(iso: String): String =
    runCatching {
        // An unparsable input is shown as given instead of failing the UI.
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
    }.getOrDefault(iso)

// ───────── Barca diretta — helper puri ──────────────────────────────────

/**
 * Scorciatoia orario → "HH:MM":
 *  ""/solo spazi → null; ":", ".", ",", "h" → "800"→08:00; "1030"→10:30; "930"→09:30; "8" → 08:00.
 */
fun normalizeTime(raw: String): String? {
    // The separator branch below reads raw, not these digits. The digit branches use this string,
    // which has every non-digit removed.
    val digits = raw.trim().replace(Regex("[^0-9]"), "")
    val (hh, mm) = when {
        // Input with a separator splits at the first one only. "9.45" gives 9 and 45. "9h" has
        // empty minutes, which default to 0, giving 09:00.
        Regex("[:.,h]").containsMatchIn(raw) -> {
            val parts = raw.trim().split(Regex("[:.,h]"), 2)
            val h = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
            val m = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
            h to m
        }
        // Four digits split two and two ("1030" gives 10:30). Three digits take one hour digit
        // ("930" gives 09:30).
        digits.length == 4 -> digits.substring(0, 2).toInt() to digits.substring(2).toInt()
        digits.length in 1..2 -> digits.toInt() to 0
        digits.length == 3 -> digits.substring(0, 1).toInt() to digits.substring(1).toInt()
        else -> return null
    }
    // Split values outside the clock are rejected, so "2599" gives 25 and 99 and returns null.
    if (hh !in 0..23 || mm !in 0..59) return null
    return "%02d:%02d".format(Locale.ROOT, hh, mm)
}

/** Formato crociera dall'ora di partenza: <10:00 intera · <13:00 mezza AM · <17:00 mezza PM · altro tramonto. */
fun charterFormatForHour(hour: Int): String = when {
    // Thresholds are checked in ascending order: hour 9 gives full_day, 13 gives half_day_pm and
    // 17 gives sunset.
    hour < 10 -> "full_day"
    hour < 13 -> "half_day_am"
    hour < 17 -> "half_day_pm"
    else -> "sunset"
}

/** Etichetta di uno slot da 30 min: 0="00:00", 3="01:30", 48="00:00". */
fun slotLabel(slot: Int): String =
    "%02d:%02d".format(Locale.ROOT, (slot / 2) % 24, (slot % 2) * 30)

/** Slug location; null se vuoto. */
fun locationSlug(text: String): String? {
    // NFD separates accents into combining marks, which are then removed, so "Città" becomes
    // "citta". Each run of other characters collapses into one hyphen, the length is capped at 60,
    // and then the ends are trimmed, so a cut at a hyphen leaves none behind.
    val slug = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^a-z0-9]+"), "-")
        .take(60)
        .trim('-')
    return slug.ifEmpty { null }
}

/** Inverte l'etichettatura: "isola-della-scala" → "Isola Della Scala". */
fun locationLabelFromSlug(slug: String?): String? {
    if (slug.isNullOrEmpty()) return null
    // Accents and original punctuation are lost during slugging, so the label is only an
    // approximation of the source text.
    return slug.split("-").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
}

// ───────── Booking Engine — label leggibili per il dettaglio ─────────────

/** "2026-08-02" → "Domenica 2 agosto 2026". */
fun bkServiceDayLabel(key: String?): String? {
    // Only the first ten characters are parsed, so a full timestamp still works. Unparsable text
    // gives null.
    val date = key?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
    val formatted = date.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ITALIAN))
    // The Italian weekday name is lowercase, so only its first letter is capitalized.
    return formatted.replaceFirstChar { it.uppercase() }
}

/** Righe Giorno/Orario/Servizio/Barca/Imbarco/Sbarco/Extra del dettaglio. */
fun bkServiceRows(s: BkBookingService): List<Pair<String, String>> = buildList {
    // Orario and Servizio rows are always added. Servizio can be an empty string when both title
    // and formatLabel are null.
    bkServiceDayLabel(s.date)?.let { add("Giorno" to it) }
    add("Orario" to (s.time ?: "Da definire"))
    add("Servizio" to listOfNotNull(s.title, s.formatLabel).joinToString(" · "))
    s.boatName?.let { add("Barca" to it) }
    s.pickup?.let { add("Imbarco" to it) }
    s.dropoff?.let { add("Sbarco" to it) }
    if (s.extras.isNotEmpty()) add("Extra" to s.extras.joinToString(", "))
}

/** Chat prenotazione operatore ↔ ospite: non disponibile per le prenotazioni esterne. */
fun bkChatAvailable(b: DepartureBooking): Boolean =
    !b.isExternal && b.chat?.available == true

/** Note ospite impaginate solo se diverse dalla descrizione del servizio (evita doppioni). */
fun bkExtraNotes(b: DepartureBooking): String? {
    // Notes are trimmed before comparison, while the description is compared as stored.
    val n = b.notes?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return if (n == b.service?.description) null else n
}

/** Riga saldo a bordo leggibile. */
fun bkDueLine(netDue: Double?, collected: Boolean): String = when {
    // Collected wins over any amount, and zero or negative amounts mean nothing is due.
    collected -> "Saldo incassato"
    netDue == null -> "Importo non disponibile"
    netDue > 0.0 -> "Saldo a bordo ${euro(netDue)}"
    else -> "Niente da incassare a bordo"
}

/** Prezzi di listino barca per formato (se presenti). */
fun fleetPriceRows(full: Double?, half: Double?, sunset: Double?): List<Pair<String, String>> = buildList {
    // Null, zero and negative prices are omitted, so the list may be empty.
    if (full != null && full > 0) add("Giornata" to euro(full))
    if (half != null && half > 0) add("Mezza" to euro(half))
    if (sunset != null && sunset > 0) add("Tramonto" to euro(sunset))
}

/** Aggiunge `guestLocale` alla mappa se [locale] non è null. */
fun Map<String, Any?>.withGuestLocale(locale: String?): Map<String, Any?> =
    if (locale == null) this else this + ("guestLocale" to locale)
