/*
 * Describes one job card as a serializable value type.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, absent keys take these defaults, so pax becomes 0 and
 * candidates an empty list, while a missing jobId or date makes decoding fail.
 */
@Serializable
data class GaraCard(
    val jobId: String,
    val kind: String? = null,
    val origin: String? = null,
    val partnerName: String? = null,
    val date: String,
    val time: String? = null,
    val endTime: String? = null,
    val slot: String? = null,
    val pax: Int = 0,
    val placeName: String? = null,
    val destinationName: String? = null,
    val mode: String? = null,
    val days: Int? = null,
    val deliveryName: String? = null,
    val note: String? = null,
    val responseDeadline: String? = null,
    val expiresAt: String? = null,
    val exclusiveUntil: String? = null,
    val maxNet: Double? = null,
    val candidates: List<GaraCandidate> = emptyList()
)
