package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null so input may omit them; phase and dueAt are required.
 */
@Serializable
data class RideCheckpoint(
    val phase: String,
    val dueAt: String,
    val alertAt: String? = null,
    val alertsSelviTro: Boolean? = null,
    val noShowAllowed: Boolean? = null,
)
