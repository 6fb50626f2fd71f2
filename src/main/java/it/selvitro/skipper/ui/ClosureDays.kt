/*
 * Converts between strict `YYYY-MM-DD` strings, `LocalDate`, Italian display text and UTC epoch
 * millis for the closure flow. Every public function goes through `parse`, so malformed input
 * becomes 0, null or the raw string and never an exception. `toMillis` and `fromMillis` are
 * inverses at UTC midnight: `fromMillis(toMillis("2026-09-10"))` returns `"2026-09-10"`, and any
 * millis inside that UTC day map back to the same string.
 */
package it.selvitro.skipper.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Day math for the operator "Chiudi un periodo" flow.
 *
 * - A range is just a pair of inclusive `YYYY-MM-DD` strings.
 * - The native `DatePicker` hands back epoch millis in UTC; the day boundary
 *   is encoded directly into those millis (to midnight UTC), so the selected
 *   calendar day is independent of the device timezone.
 * - The range is capped at [MAX_RANGE] days, and counted INCLUSIVE of both
 *   endpoints (a 31-day block is exactly 31).
 */
object ClosureDays {
    /** Upper bound on a single block. */
    const val MAX_RANGE = 400

    /**
     * Indexed by `monthValue - 1`, so months 1..12 map to 0..11. Order must stay January first.
     */
    private val MONTHS_SHORT =
        listOf("gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic")
    private val MONTHS_LONG =
        listOf(
            "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno",
            "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre",
        )

    /** Parses a strict `YYYY-MM-DD`, returning null on anything malformed. */
    fun parse(day: String): LocalDate? =
        if (day.length != 10) null else runCatching { LocalDate.parse(day) }.getOrNull()

    /**
     * The same strictness as `parse`, including the exact ten-character length check.
     */
    fun isValid(day: String): Boolean = parse(day) != null

    /**
     * Inclusive day count from [from] to [to]; 0 when either is invalid or the
     * range is inverted.
     */
    fun count(
        from: String,
        to: String,
    ): Int {
        // An unparseable endpoint yields 0 rather than an error, which callers treat the same as
        // an inverted range.
        val f = parse(from) ?: return 0
        val t = parse(to) ?: return 0
        if (t < f) return 0
        // Epoch-day difference plus one makes both ends inclusive: 2026-09-10 to 2026-10-10 is a
        // difference of 30, so the count is 31. A single day (from == to) counts 1.
        return (t.toEpochDay() - f.toEpochDay()).toInt() + 1
    }

    /** Short `D mon YYYY` date (`10 set 2026`), or null when unparseable. */
    fun display(day: String): String? {
        val d = parse(day) ?: return null
        val month = MONTHS_SHORT[d.monthValue - 1]
        return "${d.dayOfMonth} $month ${d.year}"
    }

    /** Full spoken date for accessibility; falls back to the raw string when unparseable. */
    fun spoken(day: String): String {
        val d = parse(day) ?: return day
        val month = MONTHS_LONG[d.monthValue - 1]
        return "${d.dayOfMonth} $month ${d.year}"
    }

    /** Picker-in: UTC midnight millis for the chosen day (timezone-independent). */
    fun toMillis(day: String): Long? {
        val d = parse(day) ?: return null
        // Midnight in UTC rather than the device zone, so the picker's millis carry the same
        // calendar day everywhere.
        return d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }

    /** Picker-out: the UTC calendar day for the picked millis. */
    fun fromMillis(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
}
