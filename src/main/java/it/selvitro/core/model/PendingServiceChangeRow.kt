package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * A single changed field: its [label] with the old ([from]) and new ([to]) value.
 */
@Serializable
data class PendingServiceChangeRow(
    val label: String,
    val from: String? = null,
    val to: String? = null,
)
