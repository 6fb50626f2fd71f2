/*
 * One client of the operator's address book (rubrica).
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientRow(
    val id: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val photoUrl: String? = null,
    val archived: Boolean = false,
    val locale: String? = null,
)
