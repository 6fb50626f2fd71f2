/*
 * Shows a form for creating or editing one boat service and its per-boat price list, with a
 * publish switch once the service has an id. Every piece of screen state lives in a remembered
 * MutableState. The screen reads each one through a delegated property and hands the holder
 * objects to load, save and togglePublish, so those helpers can write results back and trigger
 * recomposition. Loading starts when the screen enters composition and again whenever productId
 * changes, and until it finishes a spinner replaces the form. Text fields and price rows never
 * mutate form; they replace it with a modified copy.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatProductBoat
import it.selvitro.skipper.data.SkipperApi
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.core.design.BkLabel
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import it.selvitro.skipper.data.SkipperApiException
import kotlinx.coroutines.launch

/**
 * A null productId opens the screen for a new service. onSaved is never called here directly; it
 * is only passed on to save and togglePublish.
 */
@Composable
fun TourEditScreen(
    api: SkipperApi,
    productId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    StatusBarIcons(dark = false)
    // Handed to save and togglePublish; nothing in this function triggers it itself.
    val haptic = rememberBkHaptic()
    // This scope is tied to the composition and is passed to save and togglePublish, which receive
    // it as a parameter.
    val scope = rememberCoroutineScope()
    // Each holder is kept in its own val as well as delegated. The helper calls below need the
    // MutableState itself, while the UI reads and writes the plain value.
    val formState = remember { mutableStateOf(TourForm()) }
    var form by formState
    val boatsState = remember { mutableStateOf<List<BoatProductBoat>>(emptyList()) }
    val boats by boatsState
    val statusState = remember { mutableStateOf<String?>(null) }
    val status by statusState
    // Starts true so the first frame shows the spinner instead of an empty form before load has
    // run.
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    val isSavingState = remember { mutableStateOf(false) }
    val isSaving by isSavingState
    val isPublishingState = remember { mutableStateOf(false) }
    val isPublishing by isPublishingState
    val saveErrorState = remember { mutableStateOf<String?>(null) }
    val saveError by saveErrorState
    val publishErrorState = remember { mutableStateOf<String?>(null) }
    val publishError by publishErrorState
    val toastState = remember { mutableStateOf<BkToastData?>(null) }
    var toast by toastState
    // Seeded from productId, and seeded again when productId changes. Only currentId decides the
    // title, the button label and whether the sale section appears, and its holder is passed to
    // save and togglePublish.
    val currentIdState = remember(productId) { mutableStateOf(productId) }
    val currentId by currentIdState

    // Keyed on productId. A new id cancels the running load coroutine and starts another, while
    // recomposing with the same id does not restart it.
    LaunchedEffect(productId) {
        load(api, boatsState, formState, statusState, loadErrorState, isLoadingState, productId)
    }

    // Gli inset di sistema si riservano a mano.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Used below for the scroll content's bottom padding and for the toast's offset, because the
    // layout applies no navigation bar insets on its own.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        // Background is set before the top padding, so the screen colour still fills behind the
        // status bar while the app bar sits below it.
        Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = topInset)) {
            BkAppBar(title = if (currentId == null) "Nuovo servizio" else "Scheda servizio", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(color = BkColor.line, thickness = 1.dp)

            // Order matters: isLoading is checked first, so loadError only shows once loading has
            // finished. Any other state falls through to the form.
            when {
                isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = BkColor.azure) }
                loadError != null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(icon = Icons.Filled.Explore, title = "Impossibile aprire il servizio", message = loadError)
                }
                else -> Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 28.dp + bottomInset),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Hidden while creating; once currentId is non-null, the publish switch and
                    // its status chip appear.
                    if (currentId != null) {
                        // The chip gets the Ok tone only for the exact string published. Null or
                        // any other status gets Amber.
                        CatalogSection(title = "In vendita", trailing = {
                            BkChip(text = productStatusLabel(status), tone = if (status == "published") BkChipTone.Ok else BkChipTone.Amber)
                        }) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                // The switch uses the same published check as the chip. Its new
                                // checked value is passed last to togglePublish, together with the
                                // holders that function can write.
                                CatalogToggleRow(label = "Online sul sito", checked = status == "published", onCheckedChange = { togglePublish(scope, currentIdState, isPublishingState, publishErrorState, api, haptic, onSaved, statusState, toastState, it) }, subtitle = "Serve un netto su ogni riga e almeno una barca già online.")
                                // A small inline spinner shows while isPublishing is true; the
                                // switch itself is not disabled.
                                if (isPublishing) CircularProgressIndicator(Modifier.size(18.dp), color = BkColor.azure)
                                CatalogError(publishError)
                            }
                        }
                    }

                    CatalogSection(title = "Servizio") {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            BkField(label = "Nome", value = {
                                TourEditNameField(formState, saveErrorState)
                            })
                            // SERVICE_TYPES is read as pairs: first is the value stored in and
                            // matched against form.serviceType, and second is the visible label.
                            BkSegmentedControl(options = SERVICE_TYPES.map { BkSegmentOption(value = it.first, label = it.second) }, selected = form.serviceType, onSelect = { form = form.copy(serviceType = it) })
                            BkField(label = "Destinazione", value = {
                                TourEditDestinationField(formState)
                            })
                            BkField(label = "Partenza principale", value = {
                                TourEditDeparturePointField(formState)
                            })
                            BkField(label = "Descrizione", value = {
                                TourEditDescriptionField(formState)
                            })
                            BkField(label = "Itinerario", value = {
                                TourEditItineraryField(formState)
                            })
                        }
                    }

                    CatalogSection(
                        title = "Listino per barca",
                        description = "Netto per barca e porto di partenza: il prezzo pubblico lo calcola SelviTro.",
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // An empty prices list shows a hint instead of rows; the hint's text
                            // links this case to an empty fleet.
                            if (form.prices.isEmpty()) {
                                Text(
                                    "Nessuna barca in flotta: aggiungi prima una barca, poi il suo prezzo qui.",
                                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium),
                                )
                            }
                            // Boat names are looked up by boatId among the loaded boats. A row
                            // whose boat is not in that list shows the fallback name Barca.
                            form.prices.forEachIndexed { index, row ->
                                val boatName = boats.firstOrNull { it.id == row.boatId }?.name ?: "Barca"
                                // onChange copies the list, replaces the element at the index
                                // captured by forEachIndexed, and assigns a new form. Writing a
                                // new TourForm object is what Compose sees as a state change. For
                                // example, editing the third row swaps item 2 in a fresh list.
                                PriceMatrixRow(
                                    boatName = boatName,
                                    row = row,
                                    onChange = { updated ->
                                        val updatedPrices = form.prices.toMutableList().also { it[index] = updated }
                                        form = form.copy(prices = updatedPrices)
                                    },
                                )
                            }
                            // Only the count is used here. A count of 1 picks the singular
                            // sentence and any larger number the plural one, so 3 yields "3 righe
                            // senza porto di partenza non verranno salvate."
                            val dropped = form.droppedRows().size
                            if (dropped > 0) {
                                Text(
                                    "$dropped ${if (dropped == 1) "riga senza porto di partenza non verrà salvata" else "righe senza porto di partenza non verranno salvate"}.",
                                    style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                                )
                            }
                            // Follows the same counting pattern, in amber. The text says these
                            // rows are still saved, but publishing stays blocked while any net
                            // price is missing.
                            val withoutNet = form.rowsWithoutNet().size
                            if (withoutNet > 0) {
                                Text(
                                    "$withoutNet ${if (withoutNet == 1) "riga è senza netto" else "righe sono senza netto"}: si salvano, ma il servizio non si pubblica finché manca un prezzo.",
                                    style = TextStyle(color = BkColor.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                                )
                            }
                        }
                    }

                    // Disabled while isSaving, so a second tap cannot start another save while one
                    // is running; meanwhile the button shows its loading state and dims to 85%
                    // opacity.
                    BkPrimaryButton(
                        text = if (currentId == null) "Crea il servizio" else "Salva",
                        onClick = { save(haptic, scope, isSavingState, formState, saveErrorState, api, onSaved, currentIdState, statusState, boatsState, loadErrorState, isLoadingState, toastState) },
                        enabled = !isSaving,
                        loading = isSaving,
                        modifier = Modifier.padding(top = 2.dp).alpha(if (isSaving) 0.85f else 1f),
                    )
                    // Save errors appear under the button, separate from publish errors, which
                    // show inside the sale section.
                    CatalogError(saveError)
                }
            }
        }
        // Drawn in the outer Box after the column, so it overlays the content, pinned bottom
        // centre 18 dp above the navigation bar. Dismissing it sets toast back to null.
        BkToast(data = toast, onDismiss = { toast = null }, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset + 18.dp))
    }
}

/*
 * Renders one row of a boat's price matrix as a stateless editor. Each field shows a value from
 * the given PriceRowForm and, on every change, passes onChange a copy with only that field
 * replaced. The caller owns the state and must feed the new row back for the edit to appear.
 * Values stay as raw strings, and only the net price is parsed here, to decide whether the warning
 * chip shows.
 */
// PriceMatrixRow lays out one editable price row: the boat name, the net-price
// warning chip, and the departure, net, duration and distance fields in their
// rows, followed by a divider.
@Composable
private fun PriceMatrixRow(
    boatName: String,
    row: PriceRowForm,
    onChange: (PriceRowForm) -> Unit,
) {
    // Stacks the header row, the two field rows and the divider with 8dp between each.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the name take the width left over after the chip, so the chip sits
            // at the right edge.
            BkLabel(text = boatName, color = BkColor.ink, modifier = Modifier.weight(1f))
            // A departure point without a parsable net price is flagged.
            if (parseDecimalInput(row.netPrice) == null && row.departurePoint.isNotBlank()) {
                // A blank departure point hides the chip even when the net price does not parse,
                // so an untouched row shows no warning.
                BkChip("senza netto", tone = BkChipTone.Amber)
            }
        }

        // Two equal-weight boxes split the row in half, and Top alignment keeps the labels level
        // if one field grows taller.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Parte da") {
                    // The copy is built from the row captured in this composition, so an edit the
                    // caller does not store is lost on the next keystroke.
                    CatalogTextField(
                        value = row.departurePoint,
                        onValueChange = { onChange(row.copy(departurePoint = it)) },
                        placeholder = "manca il porto",
                    )
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Netto (€)") {
                    // The decimal keyboard only changes the keypad and does not restrict the text,
                    // which is why the net price is checked with parseDecimalInput above.
                    CatalogTextField(
                        value = row.netPrice,
                        onValueChange = { onChange(row.copy(netPrice = it)) },
                        placeholder = "Es. 600",
                        keyboardType = KeyboardType.Decimal,
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Durata") {
                    CatalogTextField(
                        value = row.duration,
                        onValueChange = { onChange(row.copy(duration = it)) },
                        placeholder = "Es. 7h",
                    )
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Miglia") {
                    // Like the net price, the distance stays as text and is not validated here.
                    CatalogTextField(
                        value = row.distanceNm,
                        onValueChange = { onChange(row.copy(distanceNm = it)) },
                        placeholder = "Es. 16",
                        keyboardType = KeyboardType.Decimal,
                    )
                }
            }
        }

        // Separates this row from the next when several rows are stacked.
        HorizontalDivider(color = BkColor.line, thickness = 1.dp)
    }
}

/*
 * The tour edit screen's load and the setters of the state cells it writes. load changes state
 * only through these setters: it writes boats, then the form built from the same response, then
 * status, and clears the load error only after all three. Nothing here sets isLoading to true; the
 * load only turns it off.
 */
// Write helpers for the tour edit screen's state cells, and the suspending load routine that
// fetches a tour's details and fills the form, boats, status and error state.

internal fun setTourForm(formState: MutableState<TourForm>, form: TourForm) {
    formState.value = form
}

private fun setTourBoats(boatsState: MutableState<List<BoatProductBoat>>, boats: List<BoatProductBoat>) {
    boatsState.value = boats
}

private fun setTourStatus(statusState: MutableState<String?>, status: String?) {
    statusState.value = status
}

private fun setTourLoading(isLoadingState: MutableState<Boolean>, isLoading: Boolean) {
    isLoadingState.value = isLoading
}

private fun setTourLoadError(loadErrorState: MutableState<String?>, error: String?) {
    loadErrorState.value = error
}

/**
 * This is a suspend function, so it must run inside a coroutine. It returns nothing and reports
 * its outcome only by writing into the state cells passed in.
 */
private suspend fun load(
    api: SkipperApi,
    boats: MutableState<List<BoatProductBoat>>,
    form: MutableState<TourForm>,
    status: MutableState<String?>,
    loadError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    id: String?
) {
    try {
        // A missing id loads the template for a new tour
        val res = api.productDetail(id ?: "new")
        setTourBoats(boats, res.boats)
        // The form gets only the boat ids mapped from res.boats, so boats with ids b1 and b2 give
        // the list [b1, b2].
        setTourForm(form, tourFormFrom(res.product, res.prices, res.boats.map { it.id }))
        // The safe call leaves status null when the response has no product.
        setTourStatus(status, res.product?.status)
        // Clearing the error last means that a message left by an earlier failed load disappears
        // once a load succeeds.
        setTourLoadError(loadError, null)
    } catch (e: Exception) {
        // On failure, boats, form and status keep their previous values. An exception with a null
        // message shows the fixed fallback text.
        setTourLoadError(loadError, e.message ?: "Errore di caricamento.")
    }
    // This sits outside the try, so isLoading ends false after both a success and a caught
    // exception.
    setTourLoading(isLoading, false)
}

/*
 * Saving and publishing a tour: both run in the composition's coroutine scope, block repeat taps
 * with their own busy flags, and report the result through a toast, an error string and haptic
 * feedback.
 */
/**
 * Creates the service when it is new, otherwise updates it, then reloads it. validate's message
 * stops the save before isSaving is set.
 */
private fun save(
    haptic: (Boolean) -> Unit,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    form: MutableState<TourForm>,
    saveError: MutableState<String?>,
    api: SkipperApi,
    onSaved: () -> Unit,
    currentId: MutableState<String?>,
    status: MutableState<String?>,
    boats: MutableState<List<BoatProductBoat>>,
    loadError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) {
    if (isSaving.value) return

    form.value.validate()?.let {
        saveError.value = it
        haptic(false)
        return
    }

    isSaving.value = true
    saveError.value = null
    scope.launch {
        try {
            // Crea la scheda se è nuova, altrimenti la aggiorna; lo stato
            // di pubblicazione resta quello attuale.
            val id = currentId.value
            val response = if (id == null) {
                // The current status becomes the publish flag, so saving a published product
                // keeps it published.
                api.createProduct(form.value.toInput(status.value == "published"))
            } else {
                api.saveProduct(id, form.value.toInput(status.value == "published"))
            }

            // With no id in the response the old one is kept; for a new product that stays
            // null and no reload follows.
            currentId.value = response.id ?: id
            status.value = response.status

            // Ricarica la scheda con i dati salvati dal backend.
            currentId.value?.let { load(api, boats, form, status, loadError, isLoading, it) }

            toast.value = BkToastData("Servizio salvato.", BkChipTone.Ok)
            haptic(true)
            onSaved()
        } catch (e: Exception) {
            saveError.value = e.message ?: "Salvataggio non riuscito."

            haptic(false)
        }
        // Reset only after the reload, so the save stays busy until fresh data arrives.
        isSaving.value = false
    }
}

/**
 * Pubblica o toglie dal pubblico il servizio. Se il servizio non è pronto
 * il backend lo rifiuta (`NotReady`) e il suo messaggio viene mostrato.
 */
private fun togglePublish(
    scope: CoroutineScope,
    currentId: MutableState<String?>,
    isPublishing: MutableState<Boolean>,
    publishError: MutableState<String?>,
    api: SkipperApi,
    haptic: (Boolean) -> Unit,
    onSaved: () -> Unit,
    status: MutableState<String?>,
    toast: MutableState<BkToastData?>,
    publish: Boolean,
) {
    // Until the first save gives an id there is nothing to publish.
    val id = currentId.value ?: return
    // A second tap while a request is running is ignored.
    if (isPublishing.value) return
    isPublishing.value = true
    publishError.value = null
    scope.launch {
        try {
            api.publishProduct(id, publish)
            // Status is set locally rather than reloaded; these are the same strings save
            // compares against "published" to build its input.
            status.value = if (publish) "published" else "draft"
            toast.value = BkToastData(
                if (publish) "Servizio online." else "Servizio tolto dal pubblico.",
                BkChipTone.Ok
            )
            haptic(true)
            onSaved()
        } catch (e: SkipperApiException.NotReady) {
            publishError.value = e.message
            haptic(false)
        } catch (e: Exception) {
            publishError.value = e.message ?: "Pubblicazione non riuscita."
            haptic(false)
        }
        isPublishing.value = false
    }
}
