package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Dati di un cliente da creare o aggiornare; solo [name] è obbligatorio.
 */
@Serializable
data class ClientUpsertBody(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val photoUrl: String? = null,
    val archived: Boolean = false,
    val locale: String? = null,
)
