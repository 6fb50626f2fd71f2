/*
 * Gives the screen's code one private getter and setter for each state holder, and each one only
 * reads or writes that holder's value. The helpers keep no state of their own. The caller creates
 * and owns every MutableState or MutableIntState and passes it in on each call, so calls can come
 * in any order and a getter returns the last value written to that holder. All reads and writes go
 * through Compose snapshot state. A read inside a composable subscribes it to that holder, and a
 * later write makes it recompose.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.FleetBoat

// Read and write helpers for the screen's Compose state holders.
private fun getBoats(boats: MutableState<List<FleetBoat>>) = boats.value
/**
 * Stores the given list reference as the new value without copying it, so the holder keeps the
 * caller's own list instance.
 */
private fun setBoats(boats: MutableState<List<FleetBoat>>, value: List<FleetBoat>) { boats.value = value }
private fun getLoadError(loadError: MutableState<String?>) = loadError.value
/**
 * Null is an ordinary value here and is stored as given. No helper in this file gives it a special
 * meaning.
 */
private fun setLoadError(loadError: MutableState<String?>, value: String?) { loadError.value = value }

private fun getSelectedBoatId(selectedBoatId: MutableState<String?>) = selectedBoatId.value
private fun setSelectedBoatId(selectedBoatId: MutableState<String?>, value: String?) { selectedBoatId.value = value }
private fun getDate(date: MutableState<String?>) = date.value
private fun setDate(date: MutableState<String?>, value: String?) { date.value = value }
private fun getSelectedFormat(selectedFormat: MutableState<String?>) = selectedFormat.value
private fun setSelectedFormat(selectedFormat: MutableState<String?>, value: String?) { selectedFormat.value = value }
private fun getCounterparts(counterparts: MutableState<List<Counterpart>>) = counterparts.value
private fun setCounterparts(counterparts: MutableState<List<Counterpart>>, value: List<Counterpart>) { counterparts.value = value }
private fun getSupplierId(supplierId: MutableState<String?>) = supplierId.value
private fun setSupplierId(supplierId: MutableState<String?>, value: String?) { supplierId.value = value }
private fun getNetText(netText: MutableState<String>) = netText.value
private fun setNetText(netText: MutableState<String>, value: String) { netText.value = value }
/**
 * Each edited flag is a separate holder. Writing the matching text does not change the flag, so
 * callers that need the two to agree must set both.
 */
private fun getNetEdited(netEdited: MutableState<Boolean>) = netEdited.value
private fun setNetEdited(netEdited: MutableState<Boolean>, value: Boolean) { netEdited.value = value }
private fun getClientText(clientText: MutableState<String>) = clientText.value
private fun setClientText(clientText: MutableState<String>, value: String) { clientText.value = value }
private fun getClientEdited(clientEdited: MutableState<Boolean>) = clientEdited.value
private fun setClientEdited(clientEdited: MutableState<Boolean>, value: Boolean) { clientEdited.value = value }
private fun getBalanceText(balanceText: MutableState<String>) = balanceText.value
private fun setBalanceText(balanceText: MutableState<String>, value: String) { balanceText.value = value }
private fun getItinerary(itinerary: MutableState<String>) = itinerary.value
private fun setItinerary(itinerary: MutableState<String>, value: String) { itinerary.value = value }
private fun getItineraryEdited(itineraryEdited: MutableState<Boolean>) = itineraryEdited.value
private fun setItineraryEdited(itineraryEdited: MutableState<Boolean>, value: Boolean) { itineraryEdited.value = value }
private fun getGuestName(guestName: MutableState<String>) = guestName.value
private fun setGuestName(guestName: MutableState<String>, value: String) { guestName.value = value }
private fun getGuestPhone(guestPhone: MutableState<String>) = guestPhone.value
private fun setGuestPhone(guestPhone: MutableState<String>, value: String) { guestPhone.value = value }
/**
 * Uses intValue rather than value, so the Int is read and written without boxing.
 */
private fun getGuests(guests: MutableIntState) = guests.intValue
private fun setGuests(guests: MutableIntState, value: Int) { guests.intValue = value }
private fun getIsSubmitting(isSubmitting: MutableState<Boolean>) = isSubmitting.value
private fun setIsSubmitting(isSubmitting: MutableState<Boolean>, value: Boolean) { isSubmitting.value = value }
private fun getSubmitError(submitError: MutableState<String?>) = submitError.value
private fun setSubmitError(submitError: MutableState<String?>, value: String?) { submitError.value = value }
private fun getToast(toast: MutableState<BkToastData?>) = toast.value
private fun setToast(toast: MutableState<BkToastData?>, value: BkToastData?) { toast.value = value }

/**
 * Like every setter here, a write notifies each composable that read this holder, and those
 * composables recompose on a later frame.
 */
private fun getSaveWarning(saveWarning: MutableState<String?>) = saveWarning.value
private fun setSaveWarning(saveWarning: MutableState<String?>, value: String?) { saveWarning.value = value }
