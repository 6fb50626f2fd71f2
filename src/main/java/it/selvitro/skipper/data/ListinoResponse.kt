/*
 * Deserializable catalog payload whose lists all default to empty when JSON omits them.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoResponse(
    val departures: List<CatalogItem> = emptyList(),
    val destinations: List<CatalogItem> = emptyList(),
    val cells: List<ListinoCell> = emptyList(),
)
