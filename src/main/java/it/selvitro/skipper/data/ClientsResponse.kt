/*
 * Client list reply, where a missing clients field decodes as an empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientsResponse(val clients: List<ClientRow> = emptyList())
