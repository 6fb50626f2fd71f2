/*
 * The fuel screen: a trip between two of the fuel ports (SkipperApi.fuelPorts) with one boat of the
 * fleet, one way or there and back. The miles are the ports' distance unless typed (FuelNmField);
 * the boat's litres per mile (FuelLpnmField) are saved on the boat with setFuelLpnm when changed.
 * "Calcola" asks fuelEstimate and shows the distance, the litres and their cost at the diesel price
 * of the settings.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkKVRow
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.FuelEstimate
import it.selvitro.skipper.data.FuelPort
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/** Stima del carburante di un'uscita tra due porti con una barca. */
@Composable
fun FuelScreen(api: SkipperApi, onBack: () -> Unit) {
    var ports by remember { mutableStateOf<List<FuelPort>>(emptyList()) }
    var boats by remember { mutableStateOf<List<FleetBoat>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var from by remember { mutableStateOf<FuelPort?>(null) }
    var to by remember { mutableStateOf<FuelPort?>(null) }
    var boat by remember { mutableStateOf<FleetBoat?>(null) }
    // Empty and untouched, the miles are the ports' distance; the estimate then writes it here.
    val nmField = remember { mutableStateOf("") }
    val nmTouched = remember { mutableStateOf(false) }
    var roundTrip by remember { mutableStateOf(true) }
    val lpnmField = remember { mutableStateOf("") }
    var estimate by remember { mutableStateOf<FuelEstimate?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var isEstimating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        try {
            ports = api.fuelPorts().ports
            boats = api.fleet().boats
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
        }
        isLoading = false
    }

    // A new route takes its distance from the ports again.
    fun newRoute() {
        nmField.value = ""
        nmTouched.value = false
        estimate = null
    }

    fun calculate() {
        if (isEstimating) return
        val f = from
        val t = to
        val b = boat
        val lpnm = parseDecimalInput(lpnmField.value)
        val nm = if (nmTouched.value) parseDecimalInput(nmField.value) else null
        error = when {
            f == null || t == null || b == null -> "Scegli partenza, arrivo e barca."
            lpnmField.value.isNotBlank() && lpnm == null -> "Consumo non valido: scrivi i litri per miglio, es. 1,8."
            nmTouched.value && nmField.value.isNotBlank() && nm == null -> "Miglia non valide."
            else -> null
        }
        if (error != null || f == null || t == null || b == null) return
        isEstimating = true
        scope.launch {
            try {
                // The estimate reads the boat's own consumption, so a changed one is saved first.
                if (lpnm != null && lpnm != b.fuelLpnm) {
                    api.setFuelLpnm(b.boatId, lpnm)
                    val saved = b.copy(fuelLpnm = lpnm)
                    boats = boats.map { if (it.boatId == b.boatId) saved else it }
                    boat = saved
                }
                val result = api.fuelEstimate(f.id, t.id, b.boatId, nm, roundTrip)
                estimate = result
                if (!nmTouched.value) nmField.value = decimalInputText(if (roundTrip) result.nm / 2 else result.nm)
            } catch (e: Exception) {
                error = e.message ?: "Stima non riuscita."
            } finally {
                isEstimating = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen)) {
        BkAppBar("Carburante", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
            loadError != null -> BkEmptyState(Icons.Filled.LocalGasStation, "Impossibile caricare porti e barche", loadError)
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                BkCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BkLabel("Rotta")
                        BkPickerField("Partenza", from?.name ?: "Scegli il porto", ports.map { p ->
                            BkPickerOption(p.name, p == from) { from = p; newRoute() }
                        }, hint = "Nessun porto disponibile.")
                        BkPickerField("Arrivo", to?.name ?: "Scegli il porto", ports.map { p ->
                            BkPickerOption(p.name, p == to) { to = p; newRoute() }
                        }, hint = "Nessun porto disponibile.")
                        BkSegmentedControl(
                            listOf(BkSegmentOption(true, "Andata e ritorno"), BkSegmentOption(false, "Solo andata")),
                            roundTrip, { roundTrip = it; estimate = null },
                        )
                        BkField("Miglia nautiche (andata)") { FuelNmField(nmField, nmTouched) }
                    }
                }
                BkCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BkLabel("Barca")
                        BkPickerField("Barca", boat?.name ?: "Scegli la barca", boats.map { b ->
                            BkPickerOption(b.name, b.boatId == boat?.boatId) {
                                boat = b
                                lpnmField.value = decimalInputText(b.fuelLpnm)
                                estimate = null
                            }
                        }, hint = "Nessuna barca in flotta.")
                        BkField("Consumo (litri per miglio)") { FuelLpnmField(lpnmField) }
                    }
                }
                error?.let { Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) }
                BkPrimaryButton("Calcola", { calculate() }, loading = isEstimating)
                estimate?.let { FuelEstimateCard(it) }
            }
        }
    }
}

/** Il risultato: distanza, consumo, litri e costo, con cosa manca quando un dato non c'è. */
@Composable
private fun FuelEstimateCard(e: FuelEstimate) {
    BkCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            BkLabel("Stima")
            BkKVRow("Distanza", "${decimalInputText(e.nm)} mn")
            BkKVRow("Consumo", e.fuelLpnm?.let { "${decimalInputText(it)} l/mn" } ?: "—")
            BkKVRow("Litri", e.liters?.let { "${decimalInputText(it)} l" } ?: "—", BkColor.azure)
            BkKVRow("Prezzo gasolio", e.pricePerLiter?.let { "${euro(it)}/l" } ?: "—")
            BkKVRow("Costo", e.cost?.let { euro(it) } ?: "—", BkColor.azure)
            val missing = when {
                e.liters == null -> "Scrivi il consumo della barca per stimare litri e costo."
                e.cost == null -> "Imposta il prezzo del gasolio nelle impostazioni per stimare il costo."
                else -> null
            }
            missing?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 12.sp)) }
        }
    }
}
