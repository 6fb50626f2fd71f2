/*
 * Keeps enabled as raw JSON so that unexpected values still deserialize; isOn reads each flag
 * leniently, and with() returns updated copies.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Serializable
data class DirectBookingSettings(
    val enabled: JsonObject? = null,
    val explanation: String? = null,
    val serverNow: String? = null,
) {
    /** Effective flag for the category; missing, string or non-boolean values count as off. */
    fun isOn(v: DirectVertical): Boolean =
        (enabled?.get(v.key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

    val boat: Boolean get() = isOn(DirectVertical.Boat)
    val tour: Boolean get() = isOn(DirectVertical.Tour)

    /**
     * True when at least one category is off, and also when enabled is null.
     */
    val anyOff: Boolean get() = !boat || !tour

    /** Copy with the category value changed. */
    fun with(v: DirectVertical, on: Boolean): DirectBookingSettings =
        copy(enabled = JsonObject((enabled ?: JsonObject(emptyMap())).plus(v.key to JsonPrimitive(on))))

    companion object {
        fun of(boat: Boolean, tour: Boolean, explanation: String = "") = DirectBookingSettings(
            enabled = JsonObject(mapOf("boat" to JsonPrimitive(boat), "tour" to JsonPrimitive(tour))),
            explanation = explanation,
        )
    }
}
