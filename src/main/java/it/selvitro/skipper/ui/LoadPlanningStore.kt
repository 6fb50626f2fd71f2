/*
 * Suspends until the planning store's load call returns.
 */
package it.selvitro.skipper.ui

/** Carica lo store di pianificazione. */
suspend fun loadPlanningStore(store: SkipperPlanningStore) {
    store.load()
}
