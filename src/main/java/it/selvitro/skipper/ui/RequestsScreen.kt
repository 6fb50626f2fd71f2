/*
 * The open charter requests (requests): one card each with guest, date and time, boat and format,
 * guests, price and the guest's message. The skipper writes a reply that stays on the request
 * (replyToRequest), or confirms or declines it (confirmCharter / declineCharter), after which it
 * leaves the list. Every outcome shows as a toast; a failed load offers "Riprova".
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkKVRow
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.OpenRequestRow
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/** Le richieste charter aperte, con risposta, conferma e rifiuto. */
@Composable
fun RequestsScreen(api: SkipperApi, onBack: () -> Unit, onMutated: () -> Unit = {}) {
    // This scope belongs to the screen's composition, so the coroutines started by act and by
    // "Riprova" are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet, or the first load failed; an empty list means the load
    // succeeded with no open requests. The when below tells these cases apart.
    var requests by remember { mutableStateOf<List<OpenRequestRow>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Id of the request whose action is running. Only the card with this id disables its buttons.
    var busyId by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Clearing loadError first means a retry after a failed first load shows the spinner again,
    // because requests is still null. A failed load leaves requests unchanged.
    suspend fun load() {
        loadError = null
        try { requests = api.requests().requests } catch (e: Exception) { loadError = e.message ?: "Errore di caricamento." }
    }
    // The Unit key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { load() }
    // One action at a time per request; the server's refusal shows as it is.
    fun act(id: String, done: String, call: suspend () -> Unit) = scope.launch {
        // Set before the call, so the card's buttons are already disabled while the request is in
        // flight.
        busyId = id
        // The toast gets the success text when call returns normally. Any exception becomes a
        // danger toast with the server's message, or the generic text when the message is null.
        toast = try { call(); BkToastData(done) } catch (e: Exception) {
            BkToastData(e.message ?: "Operazione non riuscita.", BkChipTone.Danger)
        }
        // Reached after both success and failure, so the card's buttons come back either way.
        busyId = null
    }

    Box(Modifier.fillMaxSize().background(BkColor.screen)) {
        Column(Modifier.fillMaxSize()) {
            BkAppBar("Richieste", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A local copy of the delegated state lets the when below smart-cast it to a
                // non-null list.
                val list = requests
                // Branch order matters: no list and no error means loading; no list with an error
                // means the failed state; after that the list is known to be non-null.
                when {
                    list == null && loadError == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }
                    list == null -> {
                        BkEmptyState(Icons.Filled.Inbox, "Impossibile caricare le richieste", loadError)
                        // Retries through the same load(), which clears the error first, so the
                        // spinner replaces this empty state while the retry runs.
                        BkPrimaryButton("Riprova", { scope.launch { load() } })
                    }
                    list.isEmpty() -> BkEmptyState(Icons.Filled.Inbox, "Nessuna richiesta aperta", "Le nuove richieste di noleggio arrivano qui.")
                    else -> list.forEach { r ->
                        RequestCard(
                            r, busy = busyId == r.id,
                            onReply = { text ->
                                act(r.id, "Risposta inviata.") {
                                    // The row stores the reply text the server returns, not the
                                    // local field text.
                                    val saved = api.replyToRequest(r.id, text).hostResponse
                                    // The map works on the current requests state, not on the list
                                    // captured at composition, so changes made in the meantime are
                                    // kept. Changing hostResponse also re-keys the card's
                                    // remembered field, which empties it.
                                    requests = requests?.map { if (it.id == r.id) it.copy(hostResponse = saved) else it }
                                }
                            },
                            onDecide = { confirm ->
                                act(r.id, if (confirm) "Richiesta confermata: il cliente riceve il link per l'acconto." else "Richiesta rifiutata.") {
                                    // If either call throws, the two lines below are skipped: the
                                    // row stays in the list and act shows the danger toast.
                                    if (confirm) api.confirmCharter(r.id) else api.declineCharter(r.id)
                                    // A decided request leaves the list at once, without a reload.
                                    requests = requests?.filter { it.id != r.id }
                                    // Called only after a successful confirm or decline, never
                                    // after a reply.
                                    onMutated()
                                }
                            },
                        )
                    }
                }
            }
        }
        // Drawn after the Column inside the Box, so it sits on top of the content at the bottom.
        // Dismissing it sets toast back to null.
        BkToast(toast, { toast = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp))
    }
}

/** Una richiesta: i dati, il messaggio, la risposta già data, il campo risposta e la decisione. */
@Composable
private fun RequestCard(r: OpenRequestRow, busy: Boolean, onReply: (String) -> Unit, onDecide: (Boolean) -> Unit) {
    // Keyed on the saved reply too, so the field empties once a reply is kept.
    var reply by remember(r.id, r.hostResponse) { mutableStateOf("") }
    BkCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(r.guestName ?: "Ospite", Modifier.weight(1f), style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold))
                r.refCode?.let { BkChip(it, tone = BkChipTone.Amber) }
            }
            // Null parts are dropped before joining. When departureTime is null, only the date
            // shows, with no trailing separator.
            BkKVRow("Data", listOfNotNull(humanDate(r.date), r.departureTime).joinToString(" · "))
            // A missing boat name becomes a dash, so the boat slot is never dropped. A null format
            // label is left out, for example "— · label" or just "—".
            BkKVRow("Barca", listOfNotNull(r.boatName ?: "—", r.charterFormatLabel).joinToString(" · "))
            BkKVRow("Ospiti", "${r.guests}")
            BkKVRow("Prezzo", euro(r.priceTotal))
            // A null or blank guest message shows nothing at all.
            r.message?.takeIf { it.isNotBlank() }?.let { Text("«$it»", style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp)) }
            r.hostResponse?.takeIf { it.isNotBlank() }?.let {
                Text("La tua risposta: $it", style = TextStyle(color = BkColor.azure, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
            }
            BkField("Rispondi al cliente") { ExtTextField(reply, { reply = it }, "Es. Sì, ci fermiamo per il bagno a Li Galli.", singleLine = false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sends the field text exactly as typed. The field clears only when the saved
                // hostResponse changes.
                BkGhostButton("Invia risposta", { onReply(reply) }, enabled = !busy)
                // The weighted empty box pushes the two decision buttons to the end of the row.
                Box(Modifier.weight(1f))
                TextButton({ onDecide(false) }, enabled = !busy) { Text("Rifiuta", color = BkColor.danger, fontWeight = FontWeight.Bold) }
                TextButton({ onDecide(true) }, enabled = !busy) { Text("Conferma", color = BkColor.ok, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
