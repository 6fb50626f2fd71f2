/*
 * Holds one offer made against a job, with its net amount and status, as plain data.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding; the others are required.
 */
@Serializable
data class MyGaraOffer(
    val jobId: String,
    val offerId: String,
    val inventoryId: String? = null,
    val net: Double,
    val status: String,
    val lossReason: String? = null,
    val summary: String? = null,
    val origin: String? = null,
    val maxNet: Double? = null
)
