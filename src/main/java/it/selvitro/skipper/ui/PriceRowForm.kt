/*
 * Holds one price row's form inputs as raw strings; only boatId is required.
 */
package it.selvitro.skipper.ui

data class PriceRowForm(
    val boatId: String,
    val departurePoint: String = "",
    val netPrice: String = "",
    val duration: String = "",
    val distanceNm: String = "",
)
