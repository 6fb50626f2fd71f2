package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outsourced service row (campi snake_case) with its `counterpart`.
 * `external_operator` vale `""` quando manca.
 */
@Serializable
data class OutsourcedRow(
    val id: String,
    val title: String = "Servizio",
    @SerialName("slot_time") val slotTime: String? = null,
    @SerialName("guest_name") val guestName: String? = null,
    val guests: Int = 0,
    @SerialName("external_operator") val externalOperator: String = "",
    val counterpart: String? = null,
)
