/*
 * Holds the closure form's start, optional end and boat selection, and derives everything else
 * from them on each read. `latestTo` is `from` plus `MAX_RANGE - 1` days, so `count(from,
 * latestTo)` is exactly 400. `range` is non-null only when `validationError` is null, and
 * `canSubmit` further requires a positive `newDays`.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.ClosureShortcut

/**
 * Pure closure-period form logic, kept out of the Compose UI so its
 * invariants are testable without Compose.
 */
data class ClosureFormState(
    /** Today, `YYYY-MM-DD`. */
    val today: String,
    val from: String,
    /** Null until the operator picks an end date. */
    val to: String?,
    val selection: BoatSelection,
) {
    /** Latest selectable end day for the current start. */
    val latestTo: String? get() = ClosureDays.parse(from)?.plusDays((ClosureDays.MAX_RANGE - 1).toLong())?.toString()

    /** A one-tap shortcut sets the whole range at once; a shortcut ending before the start restarts from today. */
    fun apply(s: ClosureShortcut): ClosureFormState = copy(from = if (s.to < from) today else from, to = s.to)

    /**
     * The localized error for the current selection, or null when it is valid
     * (or while no end date is chosen yet). Enforces valid dates, "Dal" not
     * before today and the 400-day cap.
     */
    val validationError: String?
        get() {
            // With no end date chosen, the form reports no error yet.
            val end = to ?: return null
            // Validity is checked first, so the string comparisons below only ever see well-formed
            // dates.
            if (!ClosureDays.isValid(from) || !ClosureDays.isValid(end)) return "Date non valide."
            // Plain string comparison is chronological here because both values are fixed-width
            // `YYYY-MM-DD`. This requires `today` to be in that same format.
            if (from < today) return "«Dal» non può essere prima di oggi."
            if (end < from) return "«Al» viene prima di «Dal»."
            // Example: 2026-01-01 to 2027-02-05 gives an epoch-day difference of 400, so a count
            // of 401, which exceeds the cap.
            if (ClosureDays.count(from, end) > ClosureDays.MAX_RANGE) {
                return "Al massimo 400 giorni alla volta."
            }
            return null
        }

    /** The submittable range, or null when there is no end date or it is invalid. */
    val range: Pair<String, String>?
        get() = to?.takeIf { validationError == null }?.let { from to it }

    /**
     * Both this and `canSubmit` treat a null `newDays` as 0, so the label drops its count exactly
     * when submit is disabled.
     */
    fun ctaLabel(newDays: Int?): String = ClosureTexts.cta(newDays)

    /** Submit is allowed only for a valid range that adds days. */
    fun canSubmit(newDays: Int?): Boolean = range != null && (newDays ?: 0) > 0
}
