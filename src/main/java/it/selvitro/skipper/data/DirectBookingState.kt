/*
 * Process-wide holder that observers read for the latest settings.
 */
package it.selvitro.skipper.data

import kotlinx.coroutines.flow.MutableStateFlow

/** Shared direct-booking settings; null until set. */
object DirectBookingState {
    val settings = MutableStateFlow<DirectBookingSettings?>(null)
}
