/*
 * Shows a modal bottom sheet form where the user types a name, plus an optional meeting point for
 * a departure, and submits it through SkipperApi.proposeCatalogItem. The field text, the sending
 * flag and the last error live in remembered Compose state. Every recomposition recomputes the
 * trimmed name, the port phrase and the prices note from that state. The send button calls send,
 * which launches the request on the composition's coroutine scope; success hands the response and
 * trimmed name to onDone, and failure stores a message for CatalogError. Closing is left to the
 * caller through onDismiss, which both the sheet's dismiss request and the Annulla link invoke.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.ProposeResponse
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import kotlinx.coroutines.launch

/** Bottom sheet to propose a new departure or destination for review. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProposeCatalogSheet(
    api: SkipperApi,
    target: ProposeCatalogTarget,
    onDismiss: () -> Unit,
    onDone: (ProposeResponse, String) -> Unit,
) {
    // The scope is tied to the composition, so a request still running is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping
    // halfway, so the form is not cut off.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var name by remember { mutableStateOf("") }
    var meetingPoint by remember { mutableStateOf("") } // only sent for departures
    var isSending by remember { mutableStateOf(false) }
    // Null means no message is shown; a failed send sets it and any edit to the name clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // The kind decides the wording, whether the meeting point field appears and whether
    // meetingPoint or fromId is sent.
    val isDeparture = target.kind == ProposeCatalogTarget.Kind.Departure
    // Wording: a departure names itself ("qui"/"da <name>"); a destination
    // names the port it is reached from ("da <departure>").
    val trimmedName = name.trim()
    // Example: a departure typed as " Cetara " gives "da Cetara", an empty departure gives "qui",
    // and a destination with no from gives "da questo porto".
    val port = if (isDeparture) {
        if (trimmedName.isEmpty()) "qui" else "da $trimmedName"
    } else {
        "da ${target.from?.name ?: "questo porto"}"
    }
    // The item goes to review first; prices can already be entered and go
    // live once it is approved.
    val pricesNote = "Puoi già mettere i prezzi $port: vanno online appena " +
        "${if (isDeparture) "l'imbarco è approvato" else "la destinazione è approvata"}."

    // Returns without sending when the name is blank or a request is already in flight, so a
    // double tap cannot send twice.
    fun send() {
        if (trimmedName.isEmpty() || isSending) return
        // Set before the launch so the guard above and the button's enabled state both change at
        // once.
        isSending = true
        // Only a departure carries a meeting point; a destination is referenced
        // by its from id instead.
        val trimmedMeeting = meetingPoint.trim()
        scope.launch {
            try {
                val res = api.proposeCatalogItem(
                    kind = target.kind.wire,
                    name = trimmedName,
                    meetingPoint = if (isDeparture && trimmedMeeting.isNotEmpty()) trimmedMeeting else null,
                    fromDepartureId = if (isDeparture) null else target.from?.id,
                )
                // onDone receives the trimmed name rather than the raw field text; the sheet does
                // not close itself here.
                onDone(res, trimmedName)
            } catch (e: Exception) {
                // Shows the exception's own message, falling back to a generic retry line when it
                // has none.
                error = e.message ?: "Invio non riuscito, riprova."
            } finally {
                // Runs on both success and failure, so the button becomes usable again either way.
                isSending = false
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BkColor.card,
        modifier = Modifier.testTag("listino-propose-sheet"),
    ) {
        // imePadding keeps the form above the keyboard; verticalScroll keeps
        // the note and send button reachable on short screens.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(start = 18.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) lets the title take the remaining width, which pushes Annulla to the
            // right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isDeparture) "Proponi un imbarco" else "Proponi una destinazione",
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold),
                )
                // Calls the same onDismiss as a swipe down or a tap outside the sheet.
                Text(
                    "Annulla",
                    modifier = Modifier.bkNoRippleClickable(onClick = onDismiss),
                    style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            Text(
                text = if (isDeparture) "Lo controlliamo noi e, se va bene, lo trovano tutti gli skipper." else "La controlliamo noi e, se va bene, la trovano tutti gli skipper, da ogni porto.",
                style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
            // Editing the name also clears the last error, so a stale failure message does not
            // stay under new input.
            BkField(if (isDeparture) "Nome del porto" else "Destinazione") {
                CatalogTextField(
                    value = name,
                    onValueChange = { name = it; error = null },
                    placeholder = if (isDeparture) "Es. Cetara" else "Es. Grotta dello Smeraldo",
                    modifier = Modifier.testTag("listino-propose-name"),
                )
            }
            // Meeting point is asked only for a departure.
            if (isDeparture) {
                BkField("Punto di incontro (facoltativo)") {
                    CatalogTextField(
                        value = meetingPoint,
                        onValueChange = { meetingPoint = it },
                        placeholder = "Es. Molo del porto, lato pescherecci",
                        modifier = Modifier.testTag("listino-propose-meeting"),
                    )
                }
            }
            Text(
                text = pricesNote,
                style = TextStyle(color = BkColor.faint, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
            )
            CatalogError(error)
            // Dimmed to half opacity and disabled while the name is blank; it is also disabled
            // during a send, while isLoading shows progress.
            BkPrimaryButton(
                text = "Invia proposta",
                onClick = { send() },
                modifier = Modifier
                    .testTag("listino-propose-send")
                    .alpha(if (trimmedName.isEmpty()) 0.5f else 1f),
                loading = isSending,
                enabled = trimmedName.isNotEmpty() && !isSending,
            )
        }
    }
}
