/*
 * Reply of GET products: the operator's tours and services.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatProductsResponse(val products: List<BoatProductRow> = emptyList())
