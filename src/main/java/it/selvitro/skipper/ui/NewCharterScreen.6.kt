/*
 * Event handlers for a charter-booking form whose state lives in Compose state holders passed in
 * by the caller. Selection and edit handlers write one field and clear the submit error, so a
 * stale message goes away once the input changes. submit reads those holders, sends a charter
 * service through the API in a coroutine, and shows a confirmation toast. It then either closes
 * after a short pause or keeps a returned warning on screen until dismissWarning acknowledges it
 * and closes.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun submit(
    selectedBoat: FleetBoat?,
    netValue: Double?,
    scope: CoroutineScope,
    selectedFormatState: MutableState<String?>,
    submitErrorState: MutableState<String?>,
    isSubmittingState: MutableState<Boolean>,
    api: SkipperApi,
    balanceValue: Double?,
    clientValue: Double?,
    onCreated: () -> Unit,
    onBack: () -> Unit,
    dateState: MutableState<String>,
    supplierIdState: MutableState<String?>,
    guestsState: MutableIntState,
    guestNameState: MutableState<String>,
    guestPhoneState: MutableState<String>,
    itineraryState: MutableState<String>,
    toastState: MutableState<BkToastData?>,
    saveWarningState: MutableState<String?>,
) {
    // Nothing happens unless a boat, a format and a net price are all set; only then are the old
    // error and the submitting flag touched.
    val boat = selectedBoat ?: return
    val format = selectedFormatState.value ?: return
    val net = netValue ?: return
    submitErrorState.value = null
    isSubmittingState.value = true
    scope.launch {
        try {
            // Optional text fields are trimmed and sent as null when blank, while balance and
            // client amounts pass through as given, possibly null.
            val res = api.createExtService(
                mapOf(
                    "kind" to "charter",
                    "date" to dateState.value,
                    "fleetId" to boat.boatId,
                    "charterFormat" to format,
                    "supplierId" to supplierIdState.value,
                    "pax" to guestsState.intValue,
                    "guestName" to guestNameState.value.trim(),
                    "guestPhone" to guestPhoneState.value.trim().ifEmpty { null },
                    "price" to net,
                    "balanceAmount" to balanceValue,
                    "clientPrice" to clientValue,
                    "itinerary" to itineraryState.value.trim().ifEmpty { null },
                ),
            )
            val s = res.service
            val warningAfter = res.warning
            val netLabel = euro(s.price)
            // The client part is appended only when the saved service carries a client price, and
            // a missing supplier name shows as "Diretto".
            val clientPart = s.clientPrice?.let { " · al cliente ${euro(it)}" } ?: ""
            val who = s.supplierName ?: "Diretto"
            toastState.value = BkToastData(
                message = "Barca bloccata · netto $netLabel$clientPart · $who",
                tone = BkChipTone.Ok,
            )
            // onCreated runs before either closing path, so the caller learns of the creation even
            // when a warning keeps the screen open.
            onCreated()
            // The service was created but came back with a warning:
            // don't auto-close — let the user read the warning.
            if (warningAfter != null) saveWarningState.value = warningAfter
            else {
                // The 1.2 second pause gives the toast time to be seen before the screen closes.
                delay(1_200)
                onBack()
            }
        } catch (e: Exception) {
            // Any failure keeps the screen open and shows the exception message, or a fixed
            // fallback text when there is none.
            submitErrorState.value = e.message ?: "Creazione non riuscita."
        } finally {
            // The flag is reset on success and on failure alike; on the success path this happens
            // only after the delay and onBack.
            isSubmittingState.value = false
        }
    }
}

/** Acknowledge the save warning and close the screen. */
private fun dismissWarning(onBack: () -> Unit, saveWarningState: MutableState<String?>) {
    saveWarningState.value = null
    onBack()
}

private fun selectBoat(
    boat: FleetBoat,
    selectedBoatIdState: MutableState<String?>,
    selectedFormatState: MutableState<String?>,
    submitErrorState: MutableState<String?>,
) {
    selectedBoatIdState.value = boat.boatId
    // Switching boat resets the chosen format and any previous error.
    selectedFormatState.value = null
    submitErrorState.value = null
}

private fun changeDate(dateState: MutableState<String>, submitErrorState: MutableState<String?>, it: String?) {
    // A null date falls back to today in SKIPPER_ROME_ZONE, in ISO yyyy-MM-dd form.
    dateState.value = it ?: LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE)
    submitErrorState.value = null
}

private fun changeGuests(guestsState: MutableIntState, submitErrorState: MutableState<String?>, it: Int) {
    guestsState.intValue = it
    submitErrorState.value = null
}

private fun selectSupplier(s: Counterpart, supplierIdState: MutableState<String?>) {
    // Unlike the other handlers, picking a supplier leaves any submit error in place.
    supplierIdState.value = s.id
}
