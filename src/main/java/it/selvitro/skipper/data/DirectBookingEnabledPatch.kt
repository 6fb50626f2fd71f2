package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Sparse PATCH body for the vendita-immediata toggles: each non-null key sets a new state;
 * `null` keys are omitted.
 */
@Serializable
data class DirectBookingEnabledPatch(val boat: Boolean? = null, val tour: Boolean? = null)
