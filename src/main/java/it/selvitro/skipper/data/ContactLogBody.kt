/*
 * Serializable payload where only channel is required; phone, email and serviceId default to null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactLogBody(
    val phone: String? = null,
    val email: String? = null,
    val channel: String,
    val serviceId: String? = null,
)
