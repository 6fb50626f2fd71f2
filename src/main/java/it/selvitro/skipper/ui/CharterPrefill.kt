/*
 * Optional boat, date and charter format values, each null by default.
 */
package it.selvitro.skipper.ui

data class CharterPrefill(
    val boatId: String? = null,
    val date: String? = null,
    val charterFormat: String? = null,
)
