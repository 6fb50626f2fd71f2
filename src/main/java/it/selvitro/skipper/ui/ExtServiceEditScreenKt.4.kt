/*
 * Builds and sends the save request for an external service form, and holds the field handlers the
 * form calls. Each handler writes one state holder through a setter, and most also clear
 * submitError so an old failure message goes away once the user edits. submitExtService reads
 * every holder and builds a field map in which values that don't fit the chosen kind or "who" are
 * sent as null. It then adds the guest locale and launches a coroutine that creates or updates the
 * service, reporting the outcome through toast, saveWarning or submitError.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Submit routine that saves an external service, and the small callbacks that update the form state.
private fun onSaveWarningDismissed(onBack: () -> Unit, saveWarning: MutableState<String?>) { setSaveWarning(saveWarning, null); onBack() }

/**
 * kind decides what submitExtService sends: charterFormat only for "charter", boatProductId only
 * for "tour", and time and durationMin only for kinds other than charter. Format and product state
 * is kept on a kind change, but it goes out as null when it doesn't apply.
 */
private fun onKindChange(kind: MutableState<String>, submitError: MutableState<String?>, value: String) { setKind(kind, value); setSubmitError(submitError, null) }

/**
 * A null from the date picker falls back to today, so date is never left empty; clearing the
 * picker yields today's string.
 */
private fun onDateChange(today: String, date: MutableState<String>, submitError: MutableState<String?>, value: String?) { setDate(date, value ?: today); setSubmitError(submitError, null) }

/**
 * who is compared with "boat" and "operator" at submit time. Any other value sends fleetId,
 * externalOperatorId and externalOperatorCost all as null.
 */
private fun onWhoChange(who: MutableState<String>, submitError: MutableState<String?>, value: String) { setWho(who, value); setSubmitError(submitError, null) }

// Il formato scelto si azzera se la nuova barca non lo offre.
private fun onBoatSelected(boat: FleetBoat, boatId: MutableState<String?>, format: MutableState<String?>, submitError: MutableState<String?>) { setBoatId(boatId, boat.boatId); if (boat.formats.none { it.format == getFormat(format) }) setFormat(format, null); setSubmitError(submitError, null) }

/**
 * This handler, like the product, locale and supplier ones, leaves submitError as it is.
 */
private fun onOperatorSelected(o: Counterpart, operatorId: MutableState<String?>) { setOperatorId(operatorId, o.id) }

private fun onFormatSelected(value: String?, format: MutableState<String?>, submitError: MutableState<String?>) { setFormat(format, value); setSubmitError(submitError, null) }

private fun onProductSelected(p: BoatProductRow, productId: MutableState<String?>) { setProductId(productId, p.id) }

private fun onGuestLocaleChange(guestLocale: MutableState<String>, value: String) { setGuestLocale(guestLocale, value) }

private fun onSupplierSelected(s: Counterpart, supplierId: MutableState<String?>) { setSupplierId(supplierId, s.id) }

/**
 * Ticking the box starts the due date at today, and unticking stores null. The date is sent only
 * while a supplier is selected.
 */
private fun onSupplierDueToggled(today: String, supplierDue: MutableState<String?>, checked: Boolean) { setSupplierDue(supplierDue, if (checked) today else null) }

/**
 * As in onDateChange, a null from the picker becomes today and does not clear the date; only
 * unticking the checkbox clears it.
 */
private fun onSupplierDueChange(today: String, supplierDue: MutableState<String?>, value: String?) { setSupplierDue(supplierDue, value ?: today) }

/**
 * The error is cleared and isSubmitting is set before any field is read. timeNormalized is passed
 * in already prepared and is not checked here.
 */
private fun submitExtService(scope: CoroutineScope, submitError: MutableState<String?>, isSubmitting: MutableState<Boolean>, timeNormalized: String?, kind: MutableState<String>, date: MutableState<String>, who: MutableState<String>, boatId: MutableState<String?>, operatorId: MutableState<String?>, operatorCost: MutableState<String>, format: MutableState<String?>, durationMin: MutableIntState, productId: MutableState<String?>, routeFrom: MutableState<String>, routeTo: MutableState<String>, pax: MutableIntState, guestName: MutableState<String>, guestPhone: MutableState<String>, guestEmail: MutableState<String>, supplierId: MutableState<String?>, supplierDue: MutableState<String?>, price: MutableState<String>, balance: MutableState<String>, notes: MutableState<String>, guestLocale: MutableState<String>, existing: ExtService?, api: SkipperApi, onSaved: () -> Unit, onBack: () -> Unit, toast: MutableState<BkToastData?>, saveWarning: MutableState<String?>) { setSubmitError(submitError, null); setIsSubmitting(isSubmitting, true)
    // The spread adds time and durationMin only for kinds other than charter. For "charter" these
    // keys are absent from the map, while every other conditional key is always present and may be
    // null. For example, "tour" gives both keys, and "charter" gives neither.
    val baseFields = mutableMapOf<String, Any?>(
        "kind" to getKind(kind), "date" to getDate(date),
        // Solo il cliente della scelta: fleetId solo se "da una nostra barca",
        // externalOperatorId solo se "da un operatore".
        "fleetId" to if (getWho(who) == "boat") getBoatId(boatId) else null,
        "externalOperatorId" to if (getWho(who) == "operator") getOperatorId(operatorId) else null,
        // Costo dell'operatore — solo se "da un operatore".
        "externalOperatorCost" to if (getWho(who) == "operator") parseEuro(getOperatorCost(operatorCost)) else null,
        // Formato operatore — solo charter; lo svuotiamo per gli altri kind.
        "charterFormat" to if (getKind(kind) == "charter") getFormat(format) else null,
        // Orario e durata non si inviano per il charter.
        *(if (getKind(kind) == "charter") emptyArray<Pair<String, Any?>>()
          else arrayOf<Pair<String, Any?>>("time" to timeNormalized, "durationMin" to getDurationMin(durationMin))),
        // Pacchetto escursione — solo tour. Svuotato altrimenti.
        "boatProductId" to if (getKind(kind) == "tour") getProductId(productId) else null,
        "routeFrom" to getRouteFrom(routeFrom).trim(), "routeTo" to getRouteTo(routeTo).trim(),
        "pax" to getPax(pax), "guestName" to getGuestName(guestName).trim(),
        "guestPhone" to getGuestPhone(guestPhone).trim(), "guestEmail" to getGuestEmail(guestEmail).trim(),
        "supplierId" to getSupplierId(supplierId),
        // Scadenza pagamento al fornitore — solo se c'è un fornitore.
        "supplierDueDate" to if (getSupplierId(supplierId) != null) getSupplierDue(supplierDue) else null,
        "price" to parseEuro(getPrice(price)), "balanceAmount" to parseEuro(getBalance(balance)),
        "notes" to getNotes(notes).trim(),
    )
    // The map returned here, not baseFields, is what the API call receives.
    val fields = withGuestLocale(baseFields, getGuestLocale(guestLocale))
    // The request runs in the caller's scope, so this function returns at once while the save is
    // still pending.
    scope.launch {
        try {
            // Aggiornamento se il servizio esiste già, altrimenti creazione.
            val res = if (existing != null) api.updateExtService(existing.id, fields)
                      else api.createExtService(fields)
            // The toast and onSaved fire on every successful call, even when the backend returns a
            // warning.
            showToast(toast, BkToastData(
                if (existing != null) "Servizio aggiornato." else "Servizio esterno salvato.", BkChipTone.Ok))
            onSaved()
            // Con un avviso dal backend il form resta aperto e lo mostra;
            // altrimenti si torna indietro dopo una breve pausa.
            if (res.warning != null) setSaveWarning(saveWarning, res.warning)
            else { delay(1200); onBack() }
        } catch (e: Exception) {
            // An exception from the API call, the toast or onSaved ends up here. A null message is
            // replaced by the generic text, and the form stays open.
            setSubmitError(submitError, e.message ?: "Operazione non riuscita.")
        } finally {
            // This runs after both success and failure. On the path with no warning, it runs only
            // after the 1200 ms pause and onBack.
            setIsSubmitting(isSubmitting, false)
        }
    }
}
