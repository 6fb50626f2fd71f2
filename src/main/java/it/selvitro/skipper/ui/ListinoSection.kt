/*
 * Renders a boat's itineraries-and-prices section, which shows either an editable form, an error
 * panel with a retry button, or a spinner. State lives in remembered Compose values. loadListino,
 * saveListino and updateListinoStatus write into that state through setter lambdas instead of
 * returning values. The load runs whenever boatId changes. Save, retry and the refreshes after a
 * proposal all run in the composition's coroutine scope. Setting a proposal target opens a sheet,
 * and its response decides whether the sheet closes, the whole form reloads or one entity's status
 * changes.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.BkToastType
import it.selvitro.skipper.data.ProposeResponse
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

@Composable
fun ListinoSection(api: SkipperApi, boatId: String, onToast: (BkToastData) -> Unit) {
    val scope = rememberCoroutineScope()
    // Form and load error are reset whenever the boat changes.
    var form by remember(boatId) { mutableStateOf<ListinoFormState?>(null) }
    var loadError by remember(boatId) { mutableStateOf<String?>(null) }
    // These two have no key, so unlike form and loadError they carry over when boatId changes.
    var isSaving by remember { mutableStateOf(false) }
    var proposing by remember { mutableStateOf<ProposeCatalogTarget?>(null) }

    // form?.hasEdits != true is also true when form is null, so the first load always runs.
    LaunchedEffect(boatId) {
        // Unsaved edits are kept instead of being overwritten by a reload.
        if (form?.hasEdits != true) loadListino(api, boatId, onToast, { form = it }, { loadError = it })
    }

    CatalogSection(
        title = "Itinerari e prezzi",
        modifier = Modifier.testTag("listino-section"),
    ) {
        // Copying into a val enables the smart cast, and it means the save lambda sends the form
        // as it was in this composition.
        val current = form
        when {
            current != null -> ListinoContent(
                form = current,
                isSaving = isSaving,
                onEdit = { form = it },
                onPropose = { proposing = it },
                onSave = {
                    scope.launch {
                        // The form setter is not passed, so saving changes only loadError and
                        // isSaving, never the displayed form.
                        saveListino(api, boatId, current, onToast, { loadError = it }, { isSaving = it })
                    }
                },
            )

            // This is checked after form, so an error is shown only while no form is loaded.
            loadError != null -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BkColor.amberBg, RoundedCornerShape(13.dp))
                    .padding(11.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // loadError is a delegated var and cannot be smart cast, hence orEmpty.
                Text(loadError.orEmpty(), style = TextStyle(color = BkColor.amber, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                BkGhostButton(
                    text = "Riprova",
                    onClick = { scope.launch { loadListino(api, boatId, onToast, { form = it }, { loadError = it }) } },
                    icon = Icons.Filled.Refresh,
                )
            }

            else -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The spinner appears only while both form and loadError are null.
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = BkColor.azure)
            }
        }
    }

    // The target's type maps to a ListinoEntityRef holding the dto id, so status updates touch
    // only that sail or itinerary.
    proposing?.let { target ->
        ProposeCatalogSheet(
            api = api,
            target = target,
            onDismiss = { proposing = null },
            onResult = { response: ProposeResponse, message: String ->
                val entity = when (target) {
                    is ProposeCatalogTarget.ForSail -> ListinoEntityRef.Sail(target.dto.id)
                    is ProposeCatalogTarget.ForItinerary -> ListinoEntityRef.Itinerary(target.dto.id)
                }
                when (response) {
                    is ProposeSuccess -> {
                        proposing = null
                        // For example, 2 itineraries and 1 sail created gives "2 itinerari · 1
                        // vele".
                        val summary = "${response.proposed.itinerariesCreated} itinerari · ${response.proposed.sailsCreated} vele"
                        onToast(BkToastData("Proposta inviata", summary, type = BkToastType.Success))
                        // This reload passes no error setter, so a failed refresh leaves loadError
                        // unchanged.
                        scope.launch { loadListino(api, boatId, onToast, { form = it }) }
                    }

                    is ProposeConflict -> {
                        proposing = null
                        onToast(BkToastData("Proposta in revisione", message, type = BkToastType.Info, icon = Icons.Filled.HourglassEmpty))
                        // The sheet closes, and the entity is set to PROPOSED, with the returned
                        // form replacing the current one.
                        scope.launch { updateListinoStatus(api, entity, PublicationStatus.PROPOSED) { form = it } }
                    }

                    is ProposeRejected -> {
                        // proposing is not cleared here, so the sheet stays open while the entity
                        // reverts to DRAFT.
                        onToast(BkToastData("Proposta non inviata", message, type = BkToastType.Warning))
                        scope.launch { updateListinoStatus(api, entity, PublicationStatus.DRAFT) { form = it } }
                    }

                    is ProposeError -> onToast(BkToastData("Proposta non inviata", message, type = BkToastType.Warning))
                }
            },
        )
    }
}
