/*
 * Shows a skipper's fleet on two tabs, one with boats and one with tour products, and loads both
 * from SkipperApi. All screen state lives in remembered Compose state inside FleetScreen. The
 * local suspend load fetches the fleet and then the products. It runs when reloadToken changes, on
 * pull-to-refresh, and after a successful booking-mode change. Tapping a boat's mode opens a
 * bottom sheet whose options call changeMode, which sends the new mode, shows a toast and reloads.
 * FleetTabBar keeps no state of its own and only reports the chosen tab id back to the screen.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.*
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FleetScreen(
    api: SkipperApi,
    reloadToken: Int,
    onBack: () -> Unit,
    onEditBoat: (FleetBoat) -> Unit,
    onEditTour: (BoatProductRow) -> Unit,
) {
    // Null means not loaded yet; the list renders null as empty through orEmpty, so nothing is
    // shown before the first load.
    var boats by remember { mutableStateOf<List<FleetBoat>?>(null) }
    var products by remember { mutableStateOf<List<BoatProductRow>?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // This one value is both the sheet's open flag and the boat being edited; setting it to null
    // closes the sheet.
    var modeSheetBoat by remember { mutableStateOf<FleetBoat?>(null) }
    // Holds "boats" or "products"; the when below shows boats for any value other than "products".
    var tab by remember { mutableStateOf("boats") }

    val scope = rememberCoroutineScope()

    // A failed fleet call sets errorMessage but leaves the previous boats in place, so old data
    // stays visible under the alert. Products are fetched whatever the fleet call's outcome.
    suspend fun load() {
        isLoading = true
        try {
            val fleet = api.fleet()
            boats = fleet.boats
            errorMessage = null
        } catch (error: Exception) {
            errorMessage = error.message ?: "Errore di caricamento."
        }
        // Products are optional: a failure clears the list without reporting an error.
        products = runCatching { api.products().products }.getOrNull()
        isLoading = false
    }

    // Keyed on reloadToken, so this runs on first composition and again each time the caller
    // changes the token; a new key cancels a load still running.
    LaunchedEffect(reloadToken) { load() }

    fun changeMode(boat: FleetBoat, mode: String) {
        // Picking the mode the boat already has sends no request and shows no toast.
        if (mode == boat.bookingMode) return
        scope.launch {
            try {
                api.setBookingMode(boat.boatId, mode)
                toast = BkToastData("${boat.name}: vendita ${bookingModeLabel(mode).lowercase()}.", BkChipTone.Ok)
                // The reload runs only after setBookingMode succeeds, so the list then reflects
                // the mode stored by the server; load catches its own errors, so its failures
                // surface as errorMessage rather than in the catch below.
                load()
            } catch (error: Exception) {
                toast = BkToastData(error.message ?: "Modifica non riuscita.", BkChipTone.Danger)
            }
        }
    }

    Box(Modifier.fillMaxSize().background(t.surfaceAlt)) {
        Column(Modifier.fillMaxSize()) {
            FleetTabBar(tab = tab, onChange = { tab = it })
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = {
                    scope.launch {
                        // The flag is raised before load and lowered after it, so the refresh
                        // indicator stays visible for the whole fetch; load handles ordinary
                        // exceptions itself, so the reset is reached.
                        isRefreshing = true
                        load()
                        isRefreshing = false
                    }
                },
                modifier = Modifier.weight(1f).fillMaxSize(),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The error alert is the first list item, above the content of either tab.
                    errorMessage?.let { message ->
                        item { BkAlert(tone = BkChipTone.Danger, text = message) }
                    }
                    when (tab) {
                        "products" -> items(products.orEmpty()) { product ->
                            ProductCard(product = product, onOpen = { onEditTour(product) })
                        }
                        else -> items(boats.orEmpty()) { boat ->
                            BoatCard(
                                boat = boat,
                                onOpen = { onEditBoat(boat) },
                                onTapMode = { modeSheetBoat = boat },
                            )
                        }
                    }
                }
            }
        }

        // While the sheet closes, modeSheetBoat is already null, so the title falls back to an
        // empty name.
        BkSheet(
            open = modeSheetBoat != null,
            title = "Modalità di vendita — ${modeSheetBoat?.name ?: ""}",
            onDismiss = { modeSheetBoat = null },
        ) {
            // Copying the state into a local val allows the null check to smart-cast and fixes the
            // boat that the click lambdas capture.
            val boat = modeSheetBoat
            Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
                if (boat != null) {
                    Text(
                        text = "Controlla se l'imbarcazione è prenotabile a qualsiasi data o soltanto verso data di partenza effettiva.",
                        style = t.textStyle(t.type.caption),
                        color = t.textSub,
                    )
                    Spacer(Modifier.height(14.dp))
                    BkTextField(
                        label = "Stagione",
                        value = "Stagione vendita",
                        onValueChange = {},
                        caption = "Tutte le prenotazioni in attesa sono state cancellate al cambio di stagione.",
                    )
                    // Only these two modes are offered; the radio is checked for the one equal to
                    // the boat's current bookingMode.
                    for (mode in listOf("on_post", "on_confirmed")) {
                        Spacer(Modifier.height(8.dp))
                        BkListItem(
                            title = bookingModeLabel(mode),
                            subtitle = bookingModeDescription(mode),
                            trailing = { BkRadio(boat.bookingMode == mode) },
                            onClick = { changeMode(boat, mode); modeSheetBoat = null },
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    BkAlert(
                        tone = BkChipTone.Info,
                        text = "Per cancellare una data o cambiare prezzo, blocca il periodo interessato: aprilo dal calendario prezzi della barca e scegli _Chiuso_.",
                    )
                }
            }
        }
    }
}

/**
 * Draws the tabs as equal-width cells and highlights the cell whose id equals tab.
 */
@Composable
private fun FleetTabBar(tab: String, onChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().background(t.surface)) {
        Row(Modifier.fillMaxWidth()) {
            // These ids must match the strings FleetScreen tests in its when, or the screen falls
            // back to the boats list.
            listOf("boats" to "Le mie barche", "products" to "Prezzi e disponibilità").forEach { (id, label) ->
                val selected = tab == id
                Box(
                    Modifier.weight(1f).clickable { onChange(id) },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = label,
                            style = t.textStyle(
                                if (selected) t.type.bodySm.copy(weight = t.weights.semibold) else t.type.bodySm,
                            ),
                            color = if (selected) t.brandColor else t.textSub,
                            textAlign = TextAlign.Center,
                        )
                        // Only the selected tab gets the 2dp brand-coloured underline, spaced 8dp
                        // below its label.
                        if (selected) {
                            Spacer(Modifier.height(8.dp))
                            Box(Modifier.fillMaxWidth().height(2.dp).background(t.brandColor))
                        }
                    }
                }
            }
        }
        // The divider separates the tab strip from the list beneath it.
        BkDivider()
    }
}
