/*
 * Serializable request body that changes one direct-booking category at a time; of() is the usual
 * way to build it.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectBookingPatch(val enabled: DirectBookingEnabledPatch) {
    companion object {
        /** Patch that sets a single category, leaving the others null. */
        fun of(v: DirectVertical, on: Boolean) = DirectBookingPatch(
            enabled = DirectBookingEnabledPatch(
                if (v == DirectVertical.Boat) on else null,
                if (v == DirectVertical.Tour) on else null,
            ),
        )
    }
}
