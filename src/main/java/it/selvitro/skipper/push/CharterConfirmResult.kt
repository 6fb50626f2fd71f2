/*
 * Reply of the charter link's action: the outcome and, when there is one, the server's detail.
 */
package it.selvitro.skipper.push

import kotlinx.serialization.Serializable

@Serializable
data class CharterConfirmResult(
    val outcome: String? = null,
    val detail: String? = null,
)
