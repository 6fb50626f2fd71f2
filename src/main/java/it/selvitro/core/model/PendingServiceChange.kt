package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * A pending service change, identified by its [table] and record [id].
 */
@Serializable
data class PendingServiceChange(
    val table: String,
    val id: String,
    val notifiedAt: String? = null,
    /** Whether the change was requested by the customer. */
    val byCustomer: Boolean? = null,
    val changes: List<PendingServiceChangeRow>? = null,
)
