/*
 * Serializable chat contact record whose id combines kind, operator and optional driver.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatContactCard(
    val kind: String,
    val operatorId: String,
    val driverId: String? = null,
    val name: String,
) {
    /**
     * A null driverId becomes "-", so kind "op", operatorId "7" and no driver give "op:7:-".
     */
    val id: String get() = "$kind:$operatorId:${driverId ?: "-"}"
}
