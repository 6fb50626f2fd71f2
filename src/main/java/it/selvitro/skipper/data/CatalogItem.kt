/*
 * One departure point or destination of the listino catalogue, with its approval state.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogItem(
    val id: String,
    val slug: String = "",
    val name: String,
    val status: String = "approved",
    val rejectionReason: String? = null,
    val mine: Boolean = false,
) {
    val isApproved: Boolean get() = status == "approved"
    val isPending: Boolean get() = status == "pending"
    val isRejected: Boolean get() = status == "rejected"
}
