/*
 * Serializable body holding two optional settings, each defaulting to null when not given.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SettingsPatchBody(
    val homePort: String? = null,
    val fuelPricePerLiter: Double? = null,
)
