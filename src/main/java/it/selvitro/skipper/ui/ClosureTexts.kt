/*
 * Supplies every Italian string for the closure sheet as constants, plus small builders that pick
 * singular or plural forms and compose accessibility phrases. `daysLabel` is shared by `headline`
 * and `cta`, so counts read the same everywhere. Date text in `reopenA11y` comes from
 * `ClosureDays.spoken`, which falls back to the raw string for unparseable dates.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.data.ClosureMonth

/**
 * Operator closure strings. Pure, JVM-testable; they live in code rather than
 * in string resources.
 */
object ClosureTexts {
    // Entry row on the settings hub.
    const val ENTRY = "Chiudi un periodo"
    const val ENTRY_CAPTION = "Ferma la vendita della barca per un periodo: inverno, lavori, uso privato."

    // Sheet chrome.
    const val TITLE = "Chiudi un periodo"
    const val SUBTITLE =
        "Nei giorni chiusi la barca non si vende né sul sito né nelle app. " +
            "Le prenotazioni già confermate restano."
    const val AVAILABILITY_SECTION = "Disponibilità"
    const val BOAT_LABEL = "Barca"
    const val ALL_BOATS = "Tutte le mie barche"
    const val RANGE_LABEL = "Dal · al"
    const val FROM_LABEL = "Dal"
    const val TO_LABEL = "Al"
    const val CHOOSE = "Scegli"
    const val CONFIRM_DATE = "Conferma"
    const val ACTIVE_LABEL = "Chiusure attive"
    const val REOPEN = "Riapri"
    const val CHECKING = "Controllo…"
    const val LOADING = "Carico…"
    const val DONE = "Fine"

    const val NETWORK_ERROR = "Connessione non riuscita. Riprova tra un attimo."

    /** `n` = 1 → `1 giorno`, otherwise `n giorni`. */
    fun daysLabel(n: Int): String = if (n == 1) "1 giorno" else "$n giorni"

    /**
     * The live headline: `n giorni` with the tail `chiuso`/`chiusi`; a zero
     * delta reads `già chiuso` with NO tail (nothing new to close).
     */
    fun headline(newDays: Int): Pair<String, String?> =
        if (newDays == 0) {
            "già chiuso" to null
        } else {
            // Example: `headline(1)` is ("1 giorno", "chiuso") and `headline(3)` is ("3 giorni",
            // "chiusi"). Only exactly zero yields a null tail.
            daysLabel(newDays) to if (newDays == 1) "chiuso" else "chiusi"
        }

    /** CTA: `Chiudi 12 giorni` for a positive delta, otherwise `Chiudi`. */
    fun cta(newDays: Int?): String = if ((newDays ?: 0) > 0) "Chiudi ${daysLabel(newDays!!)}" else "Chiudi"

    /** Splits the months into rows of six. */
    fun monthRows(months: List<ClosureMonth>): List<List<ClosureMonth>> = months.chunked(6)

    /**
     * A closure whose `from` and `to` strings are equal reads as a single day, "del 10 settembre
     * 2026". Otherwise it reads "dal … al …". The comparison is on the raw strings, not the parsed
     * dates.
     */
    fun reopenA11y(c: ClosureItem): String {
        val span =
            if (c.from == c.to) {
                "del ${ClosureDays.spoken(c.from)}"
            } else {
                "dal ${ClosureDays.spoken(c.from)} al ${ClosureDays.spoken(c.to)}"
            }
        // The boat name is appended as given, with no trimming or fallback.
        return "Riapri chiusura $span di ${c.boatName}"
    }

    /**
     * The `Calendario · <Operatore>` breadcrumb above the headline; a blank
     * name falls back to the bare label rather than leaving a dangling
     * separator.
     */
    fun crumb(operatorName: String?): String {
        // Trimming makes a whitespace-only name count as blank, and null becomes empty through
        // `orEmpty`.
        val name = operatorName?.trim().orEmpty()
        return if (name.isEmpty()) "Calendario" else "Calendario · $name"
    }
}
