/*
 * Save result; missing fields decode to false and zero.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoSaveResponse(
    val ok: Boolean = false,
    val onSale: Int = 0,
)
