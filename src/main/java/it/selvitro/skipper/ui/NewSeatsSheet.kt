/*
 * The sheet that sells seats of a departure by hand: the guest's name and phone, the seats (up to
 * the free ones) and the price. The submit sends the booking through the API, then writes either a
 * summary line into done or a message into error, and clears isSubmitting in every case; after a
 * sale the sheet shows the summary until it is closed.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/** Sells seats of [detail]; [onSaved] runs after each sale, [onDismiss] closes the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewSeatsSheet(api: SkipperApi, detail: DepartureDetail, onSaved: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptic = rememberBkHaptic()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val guestName = remember { mutableStateOf("") }
    val guestPhone = remember { mutableStateOf("") }
    val guestEmail = remember { mutableStateOf("") }
    val guests = remember { mutableIntStateOf(1) }
    val notes = remember { mutableStateOf("") }
    val supplierId = remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    val done = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val isSubmitting = remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = BkColor.card) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Vendi posti", style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold))
            Text(
                listOfNotNull(detail.title, humanDate(detail.date), detail.departureTime).joinToString(" · "),
                style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
            )
            val summary = done.value
            if (summary != null) {
                Text(summary, style = TextStyle(color = BkColor.ok, fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
                BkPrimaryButton("Fatto", onDismiss)
            } else {
                BkField("Ospite") { GuestNameField(guestName)() }
                BkField("Telefono") { GuestPhoneField(guestPhone)() }
                SeatsRow((detail.seatsMax - detail.seatsTaken).coerceAtLeast(0), guests)()
                BkField("Prezzo totale (€)") { ExtTextField(price, { price = it }, "Es. 170", keyboardType = KeyboardType.Decimal) }
                CatalogError(error.value)
                BkPrimaryButton(
                    if (isSubmitting.value) "Registro…" else "Registra vendita",
                    onClick = {
                        isSubmitting.value = true
                        error.value = null
                        scope.launch {
                            newSeatsSubmit(api, detail, parseEuro(price), null, haptic, onSaved, guestName, guestPhone,
                                guestEmail, guests, notes, supplierId, done, error, isSubmitting)
                        }
                    },
                    loading = isSubmitting.value,
                )
            }
        }
    }
}

private suspend fun newSeatsSubmit(api: SkipperApi, detail: DepartureDetail, priceValue: Double?, balanceValue: Double?, haptic: (Boolean) -> Unit, onCreated: () -> Unit, guestName: MutableState<String>, guestPhone: MutableState<String>, guestEmail: MutableState<String>, guests: MutableIntState, notes: MutableState<String>, supplierId: MutableState<String>, done: MutableState<String?>, error: MutableState<String?>, isSubmitting: MutableState<Boolean>) {
    fun fail(message: String) {
        haptic(false)
        error.value = message
    }
    try {
        val key = detail.key
        // Text fields are trimmed, and a blank phone, email or notes is sent as null; a missing
        // price is sent as 0.0.
        val map = mapOf<String, Any?>("guestName" to guestName.value.trim(), "guestPhone" to guestPhone.value.trim().ifEmpty { null }, "guestEmail" to guestEmail.value.trim().ifEmpty { null }, "guests" to guests.intValue, "notes" to notes.value.trim().ifEmpty { null }, "price" to (priceValue ?: 0.0), "balanceAmount" to balanceValue, "supplierId" to supplierId.value)
        val res = api.createSeats(key, map)
        // When the response has no pax, the count shown falls back to the locally entered guest
        // count.
        val count = res.service.pax ?: guests.intValue
        val price = euro(res.service.price)
        val supplier = res.service.supplierName ?: "Diretto"
        // With no balanceAmount in the response, the full price is shown as the amount still to
        // collect.
        val balance = euro(res.service.balanceAmount ?: res.service.price)
        done.value = "${if (count == 1) "1 posto" else "$count posti"} · $price · $supplier · da incassare a bordo $balance"
        haptic(true)
        onCreated()
    } catch (e: Exception) {
        // Any exception ends up here and leaves done unchanged; a null message gets a generic
        // fallback.
        fail(e.message ?: "Inserimento non riuscito.")
    } finally {
        isSubmitting.value = false
    }
}
