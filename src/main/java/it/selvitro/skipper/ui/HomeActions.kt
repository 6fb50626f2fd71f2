/*
 * Holds the Home screen's navigation and event callbacks in a single object, so a screen can
 * receive one parameter instead of many separate lambdas. The first twelve callbacks have no
 * default and must be supplied. The later ones default to empty lambdas, so a caller that does not
 * handle them gets silent no-ops instead of errors. Some callbacks take an id, an ISO date, a
 * prefill object or a calendar outing.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CalendarOuting

/** Callback di navigazione della Home. Quelli con default sono no-op se non passati. */
class HomeActions(
    val onOpenAddCharter: () -> Unit,
    val onOpenToday: () -> Unit,
    val onOpenRequests: () -> Unit,
    val onOpenPlanning: () -> Unit,
    val onOpenFleet: () -> Unit,
    val onOpenWeather: () -> Unit,
    val onOpenFuel: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenDepartures: () -> Unit,
    /** Apre la scheda uscita per id. */
    val onOpenDeparture: (String) -> Unit,
    val onOpenBoatEdit: (String?) -> Unit,
    val onLogout: () -> Unit,
    /** Dialog nuovo esterno. */
    val onOpenExtNew: () -> Unit = {},
    /** Workspace finanziario. */
    val onOpenAccounting: () -> Unit = {},
    /** Scheda esterno per id. */
    val onOpenExternal: (String) -> Unit = {},
    /** Pagina Controparti. */
    val onOpenCounterparts: () -> Unit = {},
    /** Crea esterno precompilato. */
    val onNewExternal: (ExtPrefill) -> Unit = {},
    /** Apre il dialog di nuovo noleggio, eventualmente precompilato. */
    val onNewCharterPrefilled: (CharterPrefill?) -> Unit = {},
    /** Tap su una riga dell'agenda del giorno. */
    val onOpenOuting: (CalendarOuting) -> Unit = {},
    /** Ricarica i dati owner dopo un dialog. */
    val onMutated: () -> Unit = {},
    val onOpenMessages: () -> Unit = {},
    val onOpenDirectBooking: () -> Unit = {},
    /** Apre la vista GIORNO alla data indicata (ISO). */
    val onOpenCalendarDay: (String) -> Unit = {},
    /** Apre le gare. */
    val onOpenGare: () -> Unit = {},
) {
    // NONE passes only the twelve required callbacks, each as an empty lambda, and the rest keep
    // their no-op defaults. As a result, invoking any callback on NONE does nothing.
    companion object {
        /** Istanza con tutti i callback no-op. */
        val NONE = HomeActions(
            onOpenAddCharter = {}, onOpenToday = {}, onOpenRequests = {},
            onOpenPlanning = {}, onOpenFleet = {}, onOpenWeather = {}, onOpenFuel = {},
            onOpenSettings = {}, onOpenDepartures = {}, onOpenDeparture = {},
            onOpenBoatEdit = {}, onLogout = {},
        )
    }
}
