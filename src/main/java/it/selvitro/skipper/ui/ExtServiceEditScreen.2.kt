/*
 * Wraps each Compose state holder of the edit screen in a pair of private top-level functions, one
 * returning the current value and one replacing it. The functions keep no state of their own: the
 * caller creates and owns every holder and passes it in on each call, so reads and writes on the
 * same holder always share one value. Reads and writes go through the holder's value or intValue
 * property. Compose records a read made during composition and updates the readers when that
 * property is written. Being private, these pairs are visible only inside this file.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.FleetBoat

// Read and write accessors for the screen's state holders.
private fun readBoats(state: MutableState<List<FleetBoat>>) = state.value
/**
 * The list is replaced as a whole rather than edited in place, because only assigning a new list
 * goes through this setter; changing the elements of the current list never calls it.
 */
private fun writeBoats(state: MutableState<List<FleetBoat>>, value: List<FleetBoat>) { state.value = value }

private fun readCounterparts(state: MutableState<List<Counterpart>>) = state.value
private fun writeCounterparts(state: MutableState<List<Counterpart>>, value: List<Counterpart>) { state.value = value }

private fun readProducts(state: MutableState<List<BoatProductRow>>) = state.value
/**
 * Product rows follow the same whole-list replacement as boats and counterparts.
 */
private fun writeProducts(state: MutableState<List<BoatProductRow>>, value: List<BoatProductRow>) { state.value = value }

private fun readLoadError(state: MutableState<String?>) = state.value
/**
 * The holder is typed String?, so null is accepted and stored as is, and readers of this value
 * must handle null.
 */
private fun writeLoadError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readKind(state: MutableState<String>) = state.value
private fun writeKind(state: MutableState<String>, value: String) { state.value = value }

private fun readDate(state: MutableState<String>) = state.value
private fun writeDate(state: MutableState<String>, value: String) { state.value = value }

private fun readWho(state: MutableState<String>) = state.value
private fun writeWho(state: MutableState<String>, value: String) { state.value = value }

private fun readBoatId(state: MutableState<String?>) = state.value
/**
 * The id is nullable: null is stored unchanged, and nothing here checks that a non-null id matches
 * an entry in the boat list.
 */
private fun writeBoatId(state: MutableState<String?>, value: String?) { state.value = value }

private fun readOperatorId(state: MutableState<String?>) = state.value
private fun writeOperatorId(state: MutableState<String?>, value: String?) { state.value = value }

private fun readOperatorCost(state: MutableState<String>) = state.value
/**
 * Cost is kept as text, and nothing here parses or checks it, so any string, including one that is
 * not a number, is stored unchanged.
 */
private fun writeOperatorCost(state: MutableState<String>, value: String) { state.value = value }

private fun readFormat(state: MutableState<String>) = state.value
private fun writeFormat(state: MutableState<String>, value: String) { state.value = value }

private fun readTime(state: MutableState<String>) = state.value
private fun writeTime(state: MutableState<String>, value: String) { state.value = value }

/**
 * MutableIntState is read and written through intValue, which holds a primitive Int and avoids
 * boxing on each access.
 */
private fun readDurationMin(state: MutableIntState) = state.intValue
private fun writeDurationMin(state: MutableIntState, value: Int) { state.intValue = value }

private fun readProductId(state: MutableState<String?>) = state.value
private fun writeProductId(state: MutableState<String?>, value: String?) { state.value = value }

private fun readRouteFrom(state: MutableState<String?>) = state.value
private fun writeRouteFrom(state: MutableState<String?>, value: String?) { state.value = value }

private fun readRouteTo(state: MutableState<String?>) = state.value
private fun writeRouteTo(state: MutableState<String?>, value: String?) { state.value = value }

private fun readPax(state: MutableIntState) = state.intValue
/**
 * Any Int is accepted, including zero or a negative count, because no range is checked here.
 */
private fun writePax(state: MutableIntState, value: Int) { state.intValue = value }

private fun readGuestName(state: MutableState<String>) = state.value
private fun writeGuestName(state: MutableState<String>, value: String) { state.value = value }

private fun readGuestPhone(state: MutableState<String>) = state.value
private fun writeGuestPhone(state: MutableState<String>, value: String) { state.value = value }

private fun readGuestEmail(state: MutableState<String>) = state.value
private fun writeGuestEmail(state: MutableState<String>, value: String) { state.value = value }

private fun readGuestLocale(state: MutableState<String>) = state.value
private fun writeGuestLocale(state: MutableState<String>, value: String) { state.value = value }

private fun readSupplierId(state: MutableState<String?>) = state.value
private fun writeSupplierId(state: MutableState<String?>, value: String?) { state.value = value }

private fun readSupplierDue(state: MutableState<String>) = state.value
private fun writeSupplierDue(state: MutableState<String>, value: String) { state.value = value }

private fun readPrice(state: MutableState<String>) = state.value
/**
 * As with the cost, price and balance are plain strings that are stored without parsing or
 * validation.
 */
private fun writePrice(state: MutableState<String>, value: String) { state.value = value }

private fun readBalance(state: MutableState<String>) = state.value
private fun writeBalance(state: MutableState<String>, value: String) { state.value = value }

private fun readNotes(state: MutableState<String>) = state.value
private fun writeNotes(state: MutableState<String>, value: String) { state.value = value }

private fun readIsSubmitting(state: MutableState<Boolean>) = state.value
/**
 * The writer stores exactly the given flag and does not compare it with the previous value.
 */
private fun writeIsSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSubmitError(state: MutableState<String>) = state.value
private fun writeSubmitError(state: MutableState<String>, value: String) { state.value = value }

private fun readToast(state: MutableState<BkToastData?>) = state.value
/**
 * Writing null stores null, and readers of this holder must handle that case.
 */
private fun writeToast(state: MutableState<BkToastData?>, value: BkToastData?) { state.value = value }

private fun readSaveWarning(state: MutableState<String>) = state.value
/**
 * The last pair follows the same pattern, with the reader returning value and the writer
 * overwriting it unconditionally.
 */
private fun writeSaveWarning(state: MutableState<String>, value: String) { state.value = value }
