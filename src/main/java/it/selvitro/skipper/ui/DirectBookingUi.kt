/*
 * Two Compose pieces manage immediate ("direct") booking for each DirectVertical.
 * DirectBookingSection fetches the settings through SkipperApi and turns the outcome into a
 * DirectPhase (Loading, Ready, NotReady or Failed). It shows one switch row per vertical, and a
 * toggle passes through an optional confirmation dialog before apply() saves it, showing the
 * change at once and restoring the old value if the save fails. Both composables publish fetched
 * settings to the shared DirectBookingState.settings flow. DirectBookingReminder reads that flow
 * and shows its banner only while DirectBookingLogic.shouldRemind allows it, then hides it for
 * good through a LocalFlag.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.DirectBookingLogic
import it.selvitro.skipper.data.DirectBookingPatch
import it.selvitro.skipper.data.DirectBookingSettings
import it.selvitro.skipper.data.DirectBookingState
import it.selvitro.skipper.data.DirectVertical
import it.selvitro.skipper.data.LocalFlag
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Vendita immediata — tile on/off prenotabilità diretta per ogni vertical, con toggle, stato
 * esplicativo e conferma dove richiesta. Se il backend non è pronto i toggle restano disabilitati
 * e compare il chip "Non ancora disponibile".
 */
@Composable
fun DirectBookingSection(
    api: SkipperApi,
    onToast: (BkToastData) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Phase drives the header chip, row transparency, subtitles, whether switches are enabled and
    // the footer text; it starts as Loading.
    var phase by remember { mutableStateOf<DirectPhase>(DirectPhase.Loading) }
    // Stays null until the first successful load; while null, every row reads as off and apply()
    // does nothing.
    var settings by remember { mutableStateOf<DirectBookingSettings?>(null) }
    // Holds the vertical whose patch is in flight. While it is non-null, every switch is disabled
    // and that row shows a spinner, so this section sends one patch at a time.
    var saving by remember { mutableStateOf<DirectVertical?>(null) }
    // vertical da confermare prima di attivarlo
    var askConfirm by remember { mutableStateOf<DirectVertical?>(null) }
    // Bumped by the "Riprova" link; changing it restarts the LaunchedEffect below and so triggers
    // a fresh fetch.
    var reloadKey by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val haptic = rememberBkHaptic()

    // Runs on first composition and again on every reloadKey change; Compose cancels the previous
    // run when the key changes.
    LaunchedEffect(reloadKey) {
        // Falls back to Loading only when nothing has been loaded yet; with settings already held,
        // the current phase stays until the fetch finishes.
        if (settings == null) phase = DirectPhase.Loading
        try {
            val s = api.directBooking()
            settings = s
            // Publishing to the shared flow lets DirectBookingReminder re-evaluate without its own
            // fetch.
            DirectBookingState.settings.value = s
            phase = DirectPhase.Ready
        } catch (err: Exception) {
            // A "not ready" error disables the toggles and shows the amber chip. Any other error
            // becomes Failed, whose message shows in the footer together with the retry link.
            phase = if (DirectBookingLogic.isNotReady(err)) {
                DirectPhase.NotReady
            } else {
                DirectPhase.Failed("Impossibile caricare la vendita immediata. " + DirectBookingLogic.errorMessage(err))
            }
        }
    }

    // applica un toggle (ottimismo + rollback + toast)
    fun apply(v: DirectVertical, on: Boolean) {
        // Ignores taps while the settings are not loaded. Captured before the change is shown, so
        // the catch block can restore exactly this value.
        val current = settings ?: return
        // The switch flips at once; for example, turning Boat off to on shows it as on, in green,
        // while the patch runs.
        settings = current.with(v, on)
        saving = v
        scope.launch {
            try {
                val saved = api.patchDirectBooking(DirectBookingPatch.of(v, on))
                settings = saved
                DirectBookingState.settings.value = saved
                haptic(true)
                val t = v.title.lowercase()
                onToast(BkToastData(if (on) "Vendita immediata attiva per $t." else "Vendita immediata spenta per $t.", BkChipTone.Ok))
            } catch (err: CancellationException) {
                // Leaving the screen is no failure: nothing is rolled back or reported.
                throw err
            } catch (err: Exception) {
                settings = current
                haptic(false)
                // A "not ready" error during a save moves the whole section to NotReady, which
                // disables every switch, not only this one.
                if (DirectBookingLogic.isNotReady(err)) phase = DirectPhase.NotReady
                onToast(BkToastData(DirectBookingLogic.errorMessage(err), BkChipTone.Danger))
            } finally {
                // Clears the spinner on both success and failure, re-enabling the switches.
                saving = null
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BkLabel("Vendita immediata", modifier = Modifier.weight(1f))
            if (phase == DirectPhase.NotReady) {
                BkChip("Non ancora disponibile", tone = BkChipTone.Amber)
            }
        }

        // Card con una riga toggle per vertical, separate da divisore.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(16.dp))
        ) {
            // Rows follow the enum's declaration order; a divider goes before every row except the
            // first.
            DirectVertical.entries.forEachIndexed { idx, v ->
                if (idx > 0) {
                    // The 60dp inset is 12dp row padding plus the 36dp icon circle plus 12dp
                    // spacing, so the line starts under the text column.
                    HorizontalDivider(color = BkColor.line, modifier = Modifier.padding(start = 60.dp))
                }
                // With no settings loaded, every vertical reads as off.
                val on = settings?.isOn(v) ?: false
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .alpha(if (phase == DirectPhase.NotReady) 0.6f else 1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The circle is tinted green when the vertical is on and azure otherwise, at
                    // 10% opacity.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background((if (on) BkColor.ok else BkColor.azure).copy(alpha = 0.10f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Boat gets the sailing icon; every other vertical gets the groups icon.
                        Icon(
                            if (v == DirectVertical.Boat) Icons.Filled.Sailing else Icons.Filled.Groups,
                            contentDescription = null, modifier = Modifier.size(18.dp),
                            tint = if (on) BkColor.ok else BkColor.azure2,
                        )
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(v.title, style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
                        // In Loading and Failed a single space is shown, so the subtitle line
                        // keeps its height.
                        val subtitle = when (phase) {
                            DirectPhase.Ready -> DirectBookingLogic.stateLine(on)
                            DirectPhase.NotReady -> "Non ancora disponibile."
                            else -> " "
                        }
                        Text(subtitle, style = TextStyle(color = if (on) BkColor.ok else BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                    }
                    // The 52dp box holds the spinner in the space the switch otherwise takes.
                    if (saving == v) {
                        Box(modifier = Modifier.width(52.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = BkColor.azure, strokeWidth = 2.dp)
                        }
                    } else {
                        // Whether a change must be confirmed comes from needsConfirmation(on,
                        // wanted). If it must, only askConfirm is set and the switch keeps its
                        // state until the dialog's "Attiva" calls apply; otherwise apply runs at
                        // once.
                        Switch(
                            checked = on,
                            onCheckedChange = { wanted ->
                                if (DirectBookingLogic.needsConfirmation(on, wanted)) askConfirm = v else apply(v, wanted)
                            },
                            enabled = phase == DirectPhase.Ready && saving == null,
                            colors = SwitchDefaults.colors(checkedTrackColor = BkColor.ok),
                            modifier = Modifier.testTag("direct-booking-toggle-${v.key}"),
                        )
                    }
                }
            }
        }

        // Each phase has its own footer text; Failed shows the message built in the load's catch
        // block.
        val footer = when (val p = phase) {
            DirectPhase.Loading -> "Carico l'impostazione…"
            DirectPhase.NotReady -> "Non ancora disponibile: la vendita immediata si potrà attivare a breve. Intanto ogni richiesta ti arriva da confermare."
            // Uses the server's explanation unless it is null or blank, and otherwise falls back
            // to the built-in text.
            DirectPhase.Ready -> settings?.explanation.takeIf { !it.isNullOrBlank() }
                ?: "Se attivi la prenotazione diretta, i clienti e le strutture partner possono prenotare e pagare subito la tua barca o il tuo tour nelle date libere, senza chiederti conferma. Se resta spenta, ogni richiesta arriva a te (o in gara) e confermi tu."
            is DirectPhase.Failed -> p.message
        }
        Text(footer, style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
        // The retry link appears only after a failed load; NotReady offers no retry.
        if (phase is DirectPhase.Failed) {
            Text(
                "Riprova",
                modifier = Modifier.bkNoRippleClickable { reloadKey += 1 },
                style = TextStyle(color = BkColor.azure2, fontSize = 13.sp, fontWeight = FontWeight.Bold),
            )
        }
    }

    // conferma prima di attivare il vertical
    askConfirm?.let { v ->
        AlertDialog(
            onDismissRequest = { askConfirm = null },
            title = { Text(DirectBookingLogic.confirmTitle(v)) },
            text = { Text(DirectBookingLogic.confirmMessage(v)) },
            confirmButton = {
                TextButton(
                    onClick = { askConfirm = null; apply(v, true) },
                    modifier = Modifier.testTag("direct-booking-confirm"),
                ) { Text("Attiva") }
            },
            dismissButton = {
                TextButton(onClick = { askConfirm = null }) { Text("Annulla") }
            },
        )
    }
}

/**
 * Promemoria "vendita immediata spenta": aprendolo o chiudendolo viene nascosto in modo permanente.
 */
@Composable
fun DirectBookingReminder(
    api: SkipperApi,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Created on each recomposition; the persisted value is read only once, through remember
    // below.
    val flag = LocalFlag(rememberLocalFlagsDir(), DirectBookingLogic.REMINDER_FLAG)
    // Seeded once from the stored flag; after that only the taps below change it.
    var dismissed by remember { mutableStateOf(flag.isSet()) }
    // Collecting the shared flow makes the banner react to loads and toggles made by
    // DirectBookingSection.
    val settings by DirectBookingState.settings.collectAsState()

    // aggiorna lo stato condiviso solo se il promemoria può ancora comparire
    LaunchedEffect(Unit) {
        // Skips the fetch entirely once the reminder has been dismissed.
        if (!dismissed) {
            // A failed fetch is ignored: the shared value stays as it was and the banner keeps
            // using it.
            runCatching { api.directBooking() }
                .onSuccess { DirectBookingState.settings.value = it }
        }
    }

    // Returns before emitting anything, so the banner takes no space when no reminder is due,
    // including while the settings are still null if shouldRemind rejects that.
    if (!DirectBookingLogic.shouldRemind(settings, dismissed)) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BkColor.amberBg)
            .border(1.dp, BkColor.amber.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
            .testTag("direct-booking-reminder"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Filled.FlashOff, contentDescription = null, modifier = Modifier.size(16.dp), tint = BkColor.amber)
        Row(
            modifier = Modifier
                .weight(1f)
                .bkNoRippleClickable {
                    // The flag is written first so the dismissal outlasts this screen; the banner
                    // is then hidden and onOpen runs last.
                    flag.set()
                    dismissed = true
                    onOpen()
                }
                .padding(vertical = 8.dp)
                .testTag("direct-booking-reminder-open"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Vendita immediata spenta", style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold))
            Text("·", style = TextStyle(color = BkColor.faint, fontSize = 13.sp))
            Text("Attiva", style = TextStyle(color = BkColor.azure2, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold))
        }
        Box(
            modifier = Modifier
                .size(36.dp)
                .bkNoRippleClickable {
                    // Closing records the same dismissal as opening but does not call onOpen.
                    flag.set()
                    dismissed = true
                }
                .testTag("direct-booking-reminder-close"),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike the decorative icons, the close icon gets a content description, since it is
            // the only label for this tap target.
            Icon(Icons.Filled.Close, contentDescription = "Chiudi", modifier = Modifier.size(16.dp), tint = BkColor.faint)
        }
    }
}
