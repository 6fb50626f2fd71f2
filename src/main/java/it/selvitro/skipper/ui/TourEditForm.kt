/*
 * Turns a loaded tour product and its price list into an editable TourForm, and maps service-type
 * ids and status values to Italian labels. A null product gives a blank form with one empty price
 * row per boat. Otherwise, rows come from the prices that have a boat id, and each boat without a
 * price gets an empty row.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatProductDetail
import it.selvitro.skipper.data.BoatProductPrice

val SERVICE_TYPES = listOf(
    "private" to "Barca privata",
    "shared" to "Tour condiviso",
    "transfer" to "Water transfer",
)

fun serviceTypeLabel(id: String?): String =
    SERVICE_TYPES.firstOrNull { it.first == id }?.second ?: "Barca privata"

/**
 * Any status other than "published", null included, is shown as a draft.
 */
fun productStatusLabel(status: String?): String =
    if (status == "published") "Pubblicato" else "Bozza"

fun tourFormFrom(
    detail: BoatProductDetail?,
    prices: List<BoatProductPrice>,
    boatIds: List<String>,
): TourForm {
    if (detail == null) {
        return TourForm(
            prices = boatIds.map { PriceRowForm(boatId = it) },
        )
    }
    val rows = prices
        .filter { it.boatId != null }
        .map { price ->
            PriceRowForm(
                boatId = price.boatId!!,
                departurePoint = price.departurePoint ?: "",
                netPrice = decimalInputText(price.netPrice),
                duration = price.duration ?: "",
                distanceNm = decimalInputText(price.distanceNm),
            )
        }
    // Barche senza una riga prezzo: vengono aggiunte con una riga vuota
    val missing = boatIds.filterNot { id -> rows.any { it.boatId == id } }
    return TourForm(
        name = detail.name ?: "",
        serviceType = detail.serviceType ?: "private",
        destination = detail.destination ?: "",
        departurePoint = detail.departurePoint ?: "",
        description = detail.description ?: "",
        itinerary = detail.itinerary ?: "",
        dayPlan = detail.dayPlan ?: "",
        prices = rows + missing.map { PriceRowForm(boatId = it) },
    )
}
