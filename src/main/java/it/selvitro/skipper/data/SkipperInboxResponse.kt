/*
 * Serializable inbox payload whose defaults let absent keys decode as empty, zero or false.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperInboxResponse(
    val items: List<SkipperInboxItem> = emptyList(),
    val unreadTotal: Int = 0,
    val customersUnavailable: Boolean = false,
)
