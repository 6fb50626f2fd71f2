/*
 * Makes the same single load call as loadPlanningStore and adds nothing else.
 */
package it.selvitro.skipper.ui

/** Ricarica lo store di pianificazione (Riprova). */
suspend fun reloadPlanningStore(store: SkipperPlanningStore) {
    store.load()
}
