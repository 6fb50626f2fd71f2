/*
 * Holds the editable state of the tour form and turns it into the request body. validate() blocks
 * saving only on a blank name. The row helpers split prices by departure point, so savableRows()
 * and droppedRows() together always cover every row exactly once. rowsWithoutNet() looks only at
 * rows that would actually be saved. toInput() builds a BoatProductInputBody from trimmed fields
 * and the savable rows.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatProductInputBody
import it.selvitro.skipper.data.BoatProductPriceInput

/**
 * Stato editabile del form di un tour. Le singole righe-barca (partenza, prezzo,
 * miglia, durata) sono la lista [prices].
 */
data class TourForm(
    val name: String = "",
    val serviceType: String = "private",
    val destination: String = "",
    val departurePoint: String = "",
    val description: String = "",
    val itinerary: String = "",
    val dayPlan: String = "",
    val prices: List<PriceRowForm> = emptyList(),
) {
    /** Errore di validazione bloccante (salvataggio vietato), o null se valido. */
    fun validate(): String? = when {
        // Only the name is checked here. Rows with no departure point or no net price do not block
        // saving; the row helpers report them separately.
        name.isBlank() -> "Il nome del servizio serve sempre."
        else -> null
    }

    /** Righe-barca con partenza compilata: sono quelle che verranno salvate. */
    fun savableRows(): List<PriceRowForm> = prices.filter { it.departurePoint.isNotBlank() }

    /** Righe-barca con partenza vuota: il salvataggio le esclude. */
    fun droppedRows(): List<PriceRowForm> = prices.filter { it.departurePoint.isBlank() }

    /** Righe-barca salvabili senza un prezzo netto leggibile. */
    fun rowsWithoutNet(): List<PriceRowForm> =
        savableRows().filter { parseDecimalInput(it.netPrice) == null }

    /**
     * Optional text fields that are blank after trimming become null, so a destination of "  " is
     * sent as null. The name is only trimmed and not checked here. Rows with an empty departure
     * point are left out without notice, and submit is passed through unchanged.
     */
    fun toInput(submit: Boolean = false): BoatProductInputBody = BoatProductInputBody(
        name = name.trim(),
        destination = destination.trim().ifEmpty { null },
        serviceType = serviceType,
        departurePoint = departurePoint.trim().ifEmpty { null },
        description = description.trim().ifEmpty { null },
        itinerary = itinerary.trim().ifEmpty { null },
        dayPlan = dayPlan.trim().ifEmpty { null },
        prices = savableRows().map { row ->
            BoatProductPriceInput(
                boatId = row.boatId,
                departurePoint = row.departurePoint.trim(),
                // vuoto o non numerico = null, mai "0"
                netPrice = parseDecimalInput(row.netPrice),
                distanceNm = parseDecimalInput(row.distanceNm),
                duration = row.duration.trim().ifEmpty { null },
            )
        },
        submit = submit,
    )
}
