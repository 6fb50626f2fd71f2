/*
 * The booking sheet and the booking row of the booking screens. The row draws one booking of a
 * departure in its seat colour, with its contact buttons and status chip. The sheet shows one
 * booking: who and when, its status, the guest with the contact row (client sheet, call,
 * WhatsApp), the service with its extras and notes, the "Incasso" block, whose confirm records the
 * collected balance through collectBooking, and the booking's chat, opened through
 * openBookingChat. A booking known only by id (the calendar's) is loaded first.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkKVRow
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/** One booking of a departure: its seat colour, guest, seats, contact buttons and status; a tap opens it. */
@Composable
fun BkBookingRow(api: SkipperApi, b: DepartureBooking, gridColor: Color, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Sailing, null, tint = gridColor, modifier = Modifier.size(18.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(b.guestName ?: "Ospite", style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
            Text(
                listOfNotNull(if (b.guests == 1) "1 posto" else "${b.guests} posti", b.refCode, b.guestPhone).joinToString(" · "),
                style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        GuestContactButtons(api, b.guestPhone, b.guestEmail, b.guestWaQuickUrl, serviceId = null)
        val (label, tone) = bookingStatusLabel(b.status, b.depositPaid)
        BkChip(label, tone = tone)
        Icon(Icons.Filled.ChevronRight, null, tint = BkColor.faint, modifier = Modifier.size(13.dp))
    }
}

/**
 * The sheet of one booking. [onMutated] gets the booking as the server gave it back after a
 * change (the balance collected); [onOpenChat], when given, gets the booking's chat thread, and
 * [onOpenExternal] an own service tapped in the guest's client sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BkBookingSheet(
    api: SkipperApi,
    booking: DepartureBooking,
    sessionTitle: String,
    onMutated: (DepartureBooking) -> Unit,
    onDismiss: () -> Unit,
    onOpenChat: ((String) -> Unit)? = null,
    onOpenExternal: ((String) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet keeps its own copy, so a collected balance shows at once.
    val current = remember(booking.id) { mutableStateOf(booking) }
    val saving = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val incasso = remember(current) { BkBookingIncassoBlock(current, saving, confirm) }
    val b = current.value

    // Escape (the desktop's back) closes the sheet, not the screen under it.
    BackHandler(true, onDismiss)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = BkColor.card) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(sessionTitle, style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold))
                    Text(
                        listOfNotNull(b.refCode, if (b.guests == 1) "1 ospite" else "${b.guests} ospiti", euro(b.priceTotal)).joinToString(" · "),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                val (label, tone) = bookingStatusLabel(b.status, b.depositPaid)
                BkChip(label, tone = tone)
            }
            // The guest: the name opens the client sheet, the buttons call or write on WhatsApp.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                BkLabel("Ospite")
                GuestContactRow(api, b.guestName, b.guestPhone, b.guestEmail, b.guestWaQuickUrl, serviceId = null, onOpenExternal = onOpenExternal) {
                    GuestNameText(b.guestName ?: "Ospite", tappable = ClientSheetQuery.of(b.guestPhone, b.guestEmail, b.guestName) != null)
                }
                b.guestPhone?.let { BkKVRow("Telefono", it) }
                b.guestEmail?.let { BkKVRow("Email", it) }
            }
            b.service?.let { s ->
                HorizontalDivider(thickness = 1.dp, color = BkColor.line)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    BkLabel("Servizio")
                    bkServiceRows(s).forEach { (k, v) -> BkKVRow(k, v) }
                    s.description?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 13.sp)) }
                }
            }
            bkExtraNotes(b)?.let { notes ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    BkLabel("Note")
                    Text(notes, style = TextStyle(color = BkColor.ink, fontSize = 13.5.sp))
                }
            }
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)
            incasso()
            CatalogError(error)
            if (onOpenChat != null && bkChatAvailable(b)) {
                BkGhostButton("Chat con l'ospite", onClick = {
                    scope.launch {
                        try {
                            onOpenChat(api.openBookingChat(b.id).threadId)
                        } catch (e: Exception) {
                            error = e.message ?: "Chat non disponibile, riprova."
                        }
                    }
                }, icon = Icons.AutoMirrored.Filled.Chat)
            }
        }
    }

    // The Incasso button only raises the flag; the balance is recorded once confirmed here.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text("Incassa il saldo", color = BkColor.ink) },
            text = { Text("Confermi di aver incassato ${euro(b.netDue ?: 0.0)} da ${b.guestName ?: "l'ospite"}?", color = BkColor.muted) },
            confirmButton = {
                TextButton({
                    confirm.value = false
                    saving.value = true
                    error = null
                    scope.launch {
                        try {
                            val updated = api.collectBooking(b.id).booking ?: b.copy(balanceCollected = true)
                            current.value = updated
                            onMutated(updated)
                        } catch (e: Exception) {
                            error = e.message ?: "Incasso non registrato, riprova."
                        } finally {
                            saving.value = false
                        }
                    }
                }) { Text("Conferma", color = BkColor.azure) }
            },
            dismissButton = { TextButton({ confirm.value = false }) { Text("Annulla", color = BkColor.muted) } },
            containerColor = BkColor.card,
        )
    }
}

/**
 * The booking sheet for a booking known only by id (the calendar's booking outings): loaded with
 * api.booking, a spinner or the error until then.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BkBookingSheet(
    api: SkipperApi,
    bookingId: String,
    onMutated: (DepartureBooking) -> Unit,
    onDismiss: () -> Unit,
    onOpenChat: ((String) -> Unit)? = null,
    onOpenExternal: ((String) -> Unit)? = null,
) {
    var loaded by remember(bookingId) { mutableStateOf<DepartureBooking?>(null) }
    var error by remember(bookingId) { mutableStateOf<String?>(null) }
    LaunchedEffect(bookingId) {
        try {
            loaded = api.booking(bookingId).booking
        } catch (e: Exception) {
            error = e.message ?: "Prenotazione non disponibile."
        }
    }
    val b = loaded
    if (b != null) {
        BkBookingSheet(api, b, b.service?.title ?: "Prenotazione", onMutated, onDismiss, onOpenChat, onOpenExternal)
    } else {
        ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BkColor.card) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                if (error == null) CircularProgressIndicator(color = BkColor.azure) else CatalogError(error)
            }
        }
    }
}

/** Blocco "Incasso": stato, punti e bottone saldo. */
private class BkBookingIncassoBlock(
    private val booking: MutableState<DepartureBooking>,
    private val saving: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BkLabel("Incasso")
            // The collected flag picks both the wording passed to bkDueLine and the colour, which
            // turns ok once collected.
            Text(
                bkDueLine(booking.value.netDue, booking.value.isCollected),
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (booking.value.isCollected) BkColor.ok else BkColor.ink,
                ),
            )
            // Each pair maps a label to its dot colour: an unpaid deposit shows amber and an open
            // balance shows azure.
            SkStatusDots(
                listOf(
                    (if (booking.value.depositPaid) "Acconto pagato" else "Acconto non pagato") to
                        if (booking.value.depositPaid) BkColor.ok else BkColor.amber,
                    (if (booking.value.isCollected) "Saldo incassato" else "Saldo da incassare") to
                        if (booking.value.isCollected) BkColor.ok else BkColor.azure,
                ),
            )
            // A null netDue counts as 0.0, so a booking with nothing due shows no button.
            if (!booking.value.isCollected && (booking.value.netDue ?: 0.0) > 0.0) {
                // remember keeps one click lambda across recompositions.
                BkPrimaryButton(
                    if (saving.value) "Registro…" else "Saldo incassato",
                    remember { { confirm.value = true } },
                    enabled = !saving.value,
                    loading = saving.value,
                    icon = Icons.Filled.Check,
                )
            }
        }
    }
}
