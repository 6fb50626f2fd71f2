/*
 * The operator's settings as GET settings returns them.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperSettings(
    val homePort: String? = null,
    val fuelPricePerLiter: Double? = null,
    val homePortResolved: String? = null,
)
