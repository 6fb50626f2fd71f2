/*
 * Suspends until the planning store's load call returns, for header use.
 */
package it.selvitro.skipper.ui

/** Carica lo store di pianificazione per l'intestazione. */
suspend fun loadStoreForHeader(store: SkipperPlanningStore) {
    store.load()
}
