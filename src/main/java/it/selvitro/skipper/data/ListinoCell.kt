/*
 * Serializable cell keyed by departure, optional destination and duration key, with an active flag
 * and nullable net.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoCell(
    val departureId: String,
    val destinationId: String?,
    val durationKey: String,
    val active: Boolean,
    val net: Double?
)
