/*
 * Makes the same single load call as loadStoreForHeader and adds nothing else.
 */
package it.selvitro.skipper.ui

/** Ricarica lo store di pianificazione dall'intestazione. */
suspend fun reloadStoreForHeader(store: SkipperPlanningStore) {
    store.load()
}
