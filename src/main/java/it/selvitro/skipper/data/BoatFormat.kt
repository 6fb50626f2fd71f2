/*
 * Serializable record of a boat format with label, start/end strings and optional prices.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Prices default to null, so decoded input may omit them.
 */
@Serializable
data class BoatFormat(
    val format: String,
    val label: String,
    val start: String,
    val end: String,
    val price: Double? = null,
    val netPrice: Double? = null
)
