/*
 * Builds the settings screen: on first composition it loads the settings and suggested fuel ports
 * from SkipperApi, seeds the port and price text from them, then shows a spinner, an empty state
 * or the editable form. The port picker and the free-text field both write the same portText,
 * while the price stays raw text until save parses it. Saving patches both values, re-reads the
 * settings so the resolved port label updates, and reports through a toast shared with the
 * direct-booking section. The two top-level helpers convert between the Italian-style decimal text
 * of the price field and the Double the API uses.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.FuelPort
import it.selvitro.skipper.data.SettingsPatchBody
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperSettings
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Turns field text into a positive price, accepting a comma as the decimal separator: " 1,85 " is
 * trimmed and becomes 1.85, while "0", "-2", "" or "abc" all give null. Grouped input such as
 * "1.234,5" becomes "1.234.5", which fails to parse and also gives null.
 */
fun parseDecimalInput(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }

/**
 * Formats a price for the field in Italian style so parseDecimalInput can read it back. Whole
 * values drop their decimals, so 2.0 gives "2". Other values are rounded to two places and
 * stripped of trailing zeros: 1.5 gives "1,50" and then "1,5", and 1.001 gives "1,00", then "1,"
 * and finally "1". Null yields an empty field.
 */
fun decimalInputText(value: Double?): String =
    if (value == null) "" else if (value % 1.0 == 0.0) "%.0f".format(Locale.ITALIAN, value) else "%.2f".format(Locale.ITALIAN, value).trimEnd('0').trimEnd(',')

/**
 * Settings: direct booking, counterparts, clients, closing a period, profile and password, the
 * home-base port and the diesel price.
 */
@Composable
fun SettingsScreen(
    api: SkipperApi,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onOpenCounterparts: () -> Unit = {},
    onOpenClients: () -> Unit = {},
    onOpenProfile: () -> Unit = {},
    onOpenPassword: () -> Unit = {},
) {
    StatusBarIcons(dark = false)

    // settings is null both while loading and after a failed load. The when block below tells the
    // two cases apart through isLoading.
    var settings by remember { mutableStateOf<SkipperSettings?>(null) }
    var ports by remember { mutableStateOf<List<FuelPort>>(emptyList()) }
    // Starts true so the spinner shows on the first frame, before the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // portText and priceText hold what the user typed. They are seeded once from the loaded
    // settings and are not overwritten by the refresh after saving.
    val portHolder = remember { mutableStateOf("") }
    val priceHolder = remember { mutableStateOf("") }
    var portText by portHolder
    var priceText by priceHolder
    var isSaving by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    var closureSheet by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the load runs once while the screen stays in composition.
    LaunchedEffect(Unit) {
        try {
            // A failure here skips every following assignment, so settings stays null and the
            // empty state shows loadError.
            val loaded = api.settings()
            settings = loaded
            portText = loaded.homePort ?: ""
            priceText = decimalInputText(loaded.fuelPricePerLiter)
            // Fuel ports are optional: any error becomes an empty list, so the picker gets no
            // options instead of the whole screen failing.
            ports = runCatching { api.fuelPorts().ports }.getOrDefault(emptyList())
            loadError = null
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
        }
        // Cleared after both outcomes, so the screen always leaves the spinner.
        isLoading = false
    }

    fun save() {
        // Guards against a second tap arriving before recomposition disables the button, which
        // would otherwise send a duplicate patch.
        if (isSaving) return
        isSaving = true
        scope.launch {
            try {
                // Blank port text is sent as null. parseDecimalInput likewise sends null for an
                // empty, invalid or non-positive price.
                val home = portText.trim().takeIf { it.isNotEmpty() }
                val price = parseDecimalInput(priceText)
                api.patchSettings(SettingsPatchBody(homePort = home, fuelPricePerLiter = price))
                // Re-reads the settings so homePortResolved reflects the new port. If this read
                // fails, the save still counts as done and the previous settings object is kept.
                settings = runCatching { api.settings() }.getOrNull() ?: settings
                toast = BkToastData("Impostazioni salvate.", BkChipTone.Ok)
                // Called only after a successful patch. The error path only shows a toast and
                // leaves the screen as it is.
                onSaved()
            } catch (e: Exception) {
                toast = BkToastData(e.message ?: "Salvataggio non riuscito.", BkChipTone.Danger)
            } finally {
                // Runs after success, failure and cancellation alike, so the button is always
                // re-enabled.
                isSaving = false
            }
        }
    }

    // Insets are applied by hand: the top inset pads the whole column, and the bottom inset pads
    // both the scroll content and the toast.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .padding(top = topInset)
        ) {
            BkAppBar(title = "Impostazioni", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            // Order matters: settings is also null during loading, so isLoading must be tested
            // first.
            when {
                isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }
                }

                settings == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        BkEmptyState(
                            icon = Icons.Filled.Anchor,
                            title = "Impossibile caricare le impostazioni",
                            message = loadError
                        )
                    }
                }

                else -> {
                    // Placing imePadding after verticalScroll lets the content scroll above the
                    // keyboard when a text field is focused.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .imePadding()
                            .padding(horizontal = 18.dp)
                            .padding(top = 14.dp, bottom = 24.dp + bottomInset),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The booking section writes to the same toast state as save, so whichever
                        // message comes later replaces the earlier one.
                        DirectBookingSection(api = api, onToast = { toast = it })
                        // Navigation cards with no ripple; the test tags let UI tests find them.
                        BkCard(
                            modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onOpenCounterparts).testTag("settings-counterparts")
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(11.dp)
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "Punti di contatto",
                                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, color = BkColor.ink)
                                    )
                                    Text(
                                        "Contatti addebitabili e interlocutori",
                                        style = TextStyle(fontSize = 12.sp, color = BkColor.muted)
                                    )
                                }
                                Icon(
                                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = null,
                                    tint = BkColor.faint
                                )
                            }
                        }
                        BkCard(
                            modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onOpenClients).testTag("settings-clients")
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(11.dp)
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "Clienti",
                                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, color = BkColor.ink)
                                    )
                                    Text("Crea anagrafiche e profili report", style = TextStyle(fontSize = 12.sp, color = BkColor.muted))
                                }
                                Icon(
                                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = null,
                                    tint = BkColor.faint
                                )
                            }
                        }
                        SettingsEntryCard(ClosureTexts.ENTRY, ClosureTexts.ENTRY_CAPTION, "settings-closures") { closureSheet = true }
                        SettingsEntryCard("Profilo", "Nome dell'attività, contatti e dati di fatturazione", "settings-profile", onOpenProfile)
                        SettingsEntryCard("Password", "Cambia la password di accesso", "settings-password", onOpenPassword)

                        BkCard(modifier = Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                BkLabel("Base operativa")
                                // Shows a prompt when no port is set. Otherwise it shows the typed
                                // or picked text, even when that text matches no suggestion.
                                val homeValue = if (portText.isEmpty()) "Scegli il porto" else portText
                                BkPickerField(
                                    label = "Porto",
                                    selected = homeValue,
                                    options = ports.map { port ->
                                        BkPickerOption(
                                            label = port.name,
                                            selected = port.name == portText,
                                            onSelect = { portText = port.name }
                                        )
                                    },
                                    hint = "Nessun porto suggerito."
                                )
                                // Shares portText with the picker: picking a port fills this
                                // field, and typing here changes the value the picker shows.
                                BkField(label = "Oppure scrivilo") { PortFieldText(portHolder) }
                                // Comes from the last settings read, not from portText, so it
                                // changes only after a save and refresh. A null or blank value
                                // hides the row.
                                settings?.homePortResolved?.takeIf { it.isNotBlank() }?.let { resolved ->
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                                    ) {
                                        Icon(
                                            Icons.Filled.Anchor,
                                            contentDescription = null,
                                            tint = BkColor.faint,
                                            modifier = Modifier.padding(end = 1.dp)
                                        )
                                        Text(
                                            "Previsioni e rotte su: $resolved",
                                            style = TextStyle(
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                color = BkColor.muted
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        BkCard(modifier = Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                BkLabel("Carburante")
                                BkField(label = "Prezzo gasolio (€/litro)") {
                                    // Kept as raw text and parsed only in save, so invalid input
                                    // is not flagged while the user types.
                                    PriceFieldText(priceHolder)
                                }
                            }
                        }

                        // Disabled and dimmed while saving. save() also checks isSaving itself,
                        // independently of the button state.
                        BkPrimaryButton(
                            text = "Salva",
                            onClick = { save() },
                            modifier = Modifier.alpha(if (isSaving) 0.85f else 1f),
                            enabled = !isSaving,
                            loading = isSaving
                        )
                    }
                }
            }
        }
        // Drawn after the column inside the Box so it overlays the form at the bottom, lifted
        // above the navigation bar.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = bottomInset + 18.dp)
        )
    }
    // Opened from its row with no boat chosen; the sheet picks one itself.
    if (closureSheet) ClosurePeriodSheet(api, null, onDismiss = { closureSheet = false })
}

/** A navigation row of the settings hub: title, caption and the arrow, like the rows above it. */
@Composable
private fun SettingsEntryCard(title: String, caption: String, tag: String, onClick: () -> Unit) {
    BkCard(modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onClick).testTag(tag)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, color = BkColor.ink))
                Text(caption, style = TextStyle(fontSize = 12.sp, color = BkColor.muted))
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = BkColor.faint)
        }
    }
}

/**
 * A single-line text input without autocorrect for the settings form; it draws its placeholder in
 * a faint copy of the text style while the value is empty, and keyboardType lets the price field
 * ask for a decimal keyboard.
 */
@Composable
internal fun SettingsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    val style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(BkColor.azure),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = keyboardType
        ),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box {
                // The placeholder is composed before the inner field so the cursor and typed text
                // draw over it. It disappears as soon as the first character is typed.
                if (value.isEmpty()) Text(placeholder, style = style.copy(color = BkColor.faint))
                inner()
            }
        }
    )
}
