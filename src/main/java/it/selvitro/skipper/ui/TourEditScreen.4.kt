/*
 * Holds the state and actions of a Compose screen that creates or edits a tour product: the form,
 * its publication status and its boats. Given an id, a launched effect loads the product. Saving
 * validates the form, creates or updates the product on the backend, takes the returned id and
 * status, and reloads. Publishing is a separate call that only changes the status. Both actions
 * run in the composition's coroutine scope, block repeat taps with their own busy flags, and
 * report the result through a toast, an error string and haptic feedback.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatProductBoat
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException
import kotlinx.coroutines.launch

/**
 * Schermata di creazione/modifica della scheda del tour. In modifica carica
 * la scheda dal backend; la pubblicazione è un'azione separata dal salvataggio.
 */
@Composable
fun TourEditScreen(
    api: SkipperApi,
    productId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current

    // Vibrazione di esito: `true` per successo, `false` per errore.
    val haptic: (Boolean) -> Unit = { ok ->
        hapticFeedback.performHapticFeedback(
            if (ok) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove
        )
    }

    // Starts as productId but takes the id returned by the first save, so a new product becomes an
    // edit; until then togglePublish does nothing.
    var currentId by remember { mutableStateOf(productId) }
    var form by remember { mutableStateOf(TourForm()) }
    var status by remember { mutableStateOf("draft") }
    var boats by remember { mutableStateOf<List<BoatProductBoat>>(emptyList()) }

    // True only when editing, so the loading state holds before the effect first runs.
    var isLoading by remember { mutableStateOf(productId != null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    var publishError by remember { mutableStateOf<String?>(null) }
    var isPublishing by remember { mutableStateOf(false) }

    // Errors are caught, so isLoading is always reset; on failure the previous form, status and
    // boats stay unchanged.
    suspend fun load(id: String) {
        isLoading = true
        loadError = null
        try {
            val outcome = api.product(id)
            form = outcome.product.toTourForm()
            status = outcome.product.status
            boats = outcome.boats
        } catch (e: Exception) {
            loadError = e.message ?: "Caricamento non riuscito."
        }
        isLoading = false
    }

    /**
     * Pubblica o toglie dal pubblico il servizio. Se il servizio non è pronto
     * il backend lo rifiuta (`NotReady`) e il suo messaggio viene mostrato.
     */
    fun togglePublish(publish: Boolean) {
        val id = currentId ?: return
        // A second tap while a request is running is ignored.
        if (isPublishing) return
        isPublishing = true
        publishError = null
        scope.launch {
            try {
                api.publishProduct(id, publish)
                // Status is set locally rather than reloaded; these are the same strings save
                // compares against "published" to build its input.
                status = if (publish) "published" else "draft"
                toast = BkToastData(
                    if (publish) "Servizio online." else "Servizio tolto dal pubblico.",
                    BkChipTone.Ok
                )
                haptic(true)
                onSaved()
            } catch (e: SkipperApiException.NotReady) {
                publishError = e.message
                haptic(false)
            } catch (e: Exception) {
                publishError = e.message ?: "Pubblicazione non riuscita."
                haptic(false)
            }
            isPublishing = false
        }
    }

    if (productId != null) {
        // Keyed on productId, so a new id from the caller restarts the load; a currentId change
        // after creation does not.
        LaunchedEffect(productId) {
            load(productId)
        }
    }

    fun save() {
        if (isSaving) return

        // validate returns a message or null; a message stops the save before isSaving is set.
        form.validate()?.let {
            saveError = it
            haptic(false)
            return
        }

        isSaving = true
        saveError = null
        scope.launch {
            try {
                // Crea la scheda se è nuova, altrimenti la aggiorna; lo stato
                // di pubblicazione resta quello attuale.
                val id = currentId
                val response = if (id == null) {
                    // The current status becomes the publish flag, so saving a published product
                    // keeps it published.
                    api.createProduct(form.toInput(status == "published"))
                } else {
                    api.saveProduct(id, form.toInput(status == "published"))
                }

                // With no id in the response the old one is kept; for a new product that stays
                // null and no reload follows.
                currentId = response.id ?: id
                status = response.status

                // Ricarica la scheda con i dati salvati dal backend.
                currentId?.let { load(it) }

                toast = BkToastData("Servizio salvato.", BkChipTone.Ok)
                haptic(true)
                onSaved()
            } catch (e: Exception) {
                saveError = e.message ?: "Salvataggio non riuscito."

                haptic(false)
            }
            // Reset only after the reload, so the save stays busy until fresh data arrives.
            isSaving = false
        }
    }

}
