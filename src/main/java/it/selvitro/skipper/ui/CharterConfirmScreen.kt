/*
 * Shows a skipper one charter request from a link and lets them confirm it or decline it. The
 * request is loaded once per link in a LaunchedEffect. The answer is sent through act on the
 * composition's coroutine scope, and both network calls run on the IO dispatcher. Four state
 * values choose what is drawn: result text, the already-decided state, the confirm and decline
 * buttons, an error, or a spinner. The stateText and resultText functions turn server codes into
 * Italian messages.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.SkipperConfig
import it.selvitro.skipper.push.CharterConfirmApi
import it.selvitro.skipper.push.CharterConfirmInfo
import it.selvitro.skipper.push.CharterConfirmResult
import it.selvitro.skipper.push.SkipperCharterLink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CharterConfirmScreen(
    link: SkipperCharterLink,
    onClose: () -> Unit,
    api: CharterConfirmApi = remember { CharterConfirmApi(SkipperConfig.apiBase) },
) {
    // These three values are remembered with link as the key, so opening a different link clears
    // the old request, error and result. The busy flag is not keyed this way.
    var info by remember(link) { mutableStateOf<CharterConfirmInfo?>(null) }
    var error by remember(link) { mutableStateOf<String?>(null) }
    var result by remember(link) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever link changes. If loading fails, info stays null, which makes
    // the error branch below render in place of the details.
    LaunchedEffect(link) {
        try {
            info = withContext(Dispatchers.IO) { api.load(link) }
        } catch (e: CharterConfirmApi.InvalidLink) {
            error = "Link non valido o scaduto. Contatta SelviTro: +39 000 000 0000"
        } catch (e: CharterConfirmApi.NotFound) {
            error = "Richiesta non trovata."
        } catch (e: Exception) {
            error = "Connessione assente: riprova."
        }
    }

    // Each tap starts a new coroutine. While it runs, busy disables both buttons. A result text
    // replaces the buttons entirely; a connection failure is shown above them, so the tap can be
    // tried again.
    fun act(confirm: Boolean) = scope.launch {
        busy = true
        try {
            val r = withContext(Dispatchers.IO) { api.act(link, confirm) }
            result = resultText(r)
        } catch (e: Exception) {
            error = "Connessione assente: riprova."
        }
        // This runs after either the success path or the catch, so the buttons are re-enabled
        // whether or not the call worked.
        busy = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("screen.charterConfirm"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth()) {
            Text(
                info?.let { "Richiesta #${it.ref}" } ?: "Richiesta charter",
                fontWeight = FontWeight.Bold, fontSize = 20.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClose) { Text("Chiudi") }
        }

        // The delegated state is copied into a local val so the compiler can smart-cast it to
        // non-null inside the branch.
        val i = info
        if (i != null) {
            Text("Conferma la disponibilità per questa uscita.", color = Color.Gray)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF3F6FB), RoundedCornerShape(14.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Line("Barca", i.boatName ?: "—")
                Line("Data", i.date ?: "—")
                Line("Ospiti", i.guests?.toString() ?: "—")
                // toInt truncates toward zero, so a priceTotal of 149.9 is shown as €149.
                Line("Prezzo cliente", "€${i.priceTotal.toInt()}")
                // The net row appears only when priceNet is above zero. A value of 0 or below
                // hides it.
                if (i.priceNet > 0) Line("Il tuo netto", "€${i.priceNet.toInt()} (saldo a bordo)")
                i.port?.let { Line("Porto", it) }
                if (!i.message.isNullOrBlank()) {
                    Text(i.message, color = Color.Gray, fontSize = 13.sp)
                }
            }

            // The order of checks is: a fresh result wins, then any state other than "pending"
            // shows stateText, and only a pending request shows the buttons. For example, a
            // pending request answered with outcome "manual" swaps the buttons for the "Ricevuto"
            // message.
            result?.let {
                Text(it, fontWeight = FontWeight.SemiBold, modifier = Modifier.testTag("charter.result"))
            } ?: if (i.state != "pending") {
                Text(
                    stateText(i.state, i.status),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("charter.state"),
                )
            } else {
                error?.let { Text(it, color = BkColor.danger, modifier = Modifier.testTag("charter.error")) }
                BkPrimaryButton(
                    "Sì, confermo", { act(true) },
                    Modifier.testTag("charter.confirm"),
                    busy,
                )
                TextButton(
                    onClick = { act(false) }, enabled = !busy,
                    modifier = Modifier.fillMaxWidth().testTag("charter.decline"),
                ) { Text("No, non disponibile") }
            }
        } else if (error != null) {
            // This branch is reached only while info is null; once the details show, a failed
            // answer's error appears above the buttons instead.
            Text(error!!, color = BkColor.danger, modifier = Modifier.testTag("charter.error"))
        } else {
            // Neither info nor error is set yet, so the load is still running.
            Spacer(Modifier.padding(top = 40.dp))
            CircularProgressIndicator()
        }
    }
}

/**
 * Each row gives the gray label all the leftover width, which pushes the bold value to the right
 * edge.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = Color.Gray, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Only "confirmed" and "declined" have fixed wording. Any other state falls through to a generic
 * message that includes the raw status string.
 */
fun stateText(state: String, status: String): String = when (state) {
    "confirmed" -> "Già confermata ✓ Il cliente ha ricevuto il link per l'acconto."
    "declined" -> "Rifiutata: SelviTro propone un'alternativa al cliente."
    else -> "Richiesta già gestita da SelviTro (stato: $status)."
}

/**
 * An unrecognised outcome shows the server's detail text when there is one. When detail is null,
 * it shows a generic retry message instead.
 */
fun resultText(r: CharterConfirmResult): String = when (r.outcome) {
    "confirmed" -> "Confermata ✓ Il cliente riceve il link per l'acconto."
    "declined" -> "Rifiutata: SelviTro propone un'alternativa al cliente."
    "already_handled" -> "Richiesta già gestita."
    "manual" -> "Ricevuto: SelviTro completa la conferma a mano."
    else -> r.detail ?: "Errore temporaneo: riprova tra qualche secondo."
}
