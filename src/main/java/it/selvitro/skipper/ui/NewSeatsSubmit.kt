/*
 * Sends a new seats booking for one departure through the API, then writes either a summary line
 * into done or a message into error, and clears isSubmitting in every case.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi

private suspend fun newSeatsSubmit(api: SkipperApi, detail: DepartureDetail, priceValue: Double?, balanceValue: Double?, haptic: (Boolean) -> Unit, onCreated: () -> Unit, guestName: MutableState<String>, guestPhone: MutableState<String>, guestEmail: MutableState<String>, guests: MutableIntState, notes: MutableState<String>, supplierId: MutableState<String>, done: MutableState<String?>, error: MutableState<String?>, isSubmitting: MutableState<Boolean>) {
    fun fail(message: String) {
        haptic(false)
        error.value = message
    }
    try {
        val key = detail.key
        // Text fields are trimmed, and a blank phone, email or notes is sent as null; a missing
        // price is sent as 0.0.
        val map = kotlin.collections.mapOf<String, kotlin.Any?>("guestName" to guestName.value.trim(), "guestPhone" to guestPhone.value.trim().ifEmpty { null }, "guestEmail" to guestEmail.value.trim().ifEmpty { null }, "guests" to guests.intValue, "notes" to notes.value.trim().ifEmpty { null }, "price" to (priceValue ?: 0.0), "balanceAmount" to balanceValue, "supplierId" to supplierId.value)
        val res = api.createSeats(key, map)
        // When the response has no pax, the count shown falls back to the locally entered guest
        // count.
        val count = res.service.pax ?: guests.intValue
        val price = euro(res.service.price)
        val supplier = res.service.supplierName ?: "Diretto"
        // With no balanceAmount in the response, the full price is shown as the amount still to
        // collect.
        val balance = euro(res.service.balanceAmount ?: res.service.price)
        done.value = "$count posti · $price · $supplier · da incassare a bordo $balance"
        haptic(true)
        onCreated()
    } catch (e: kotlin.Exception) {
        // Any exception ends up here and leaves done unchanged; a null message gets a generic
        // fallback.
        fail(e.message ?: "Inserimento non riuscito.")
    } finally {
        isSubmitting.value = false
    }
}
