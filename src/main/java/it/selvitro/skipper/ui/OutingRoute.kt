/*
 * Lists the four destinations the Outing tab can navigate between.
 */
package it.selvitro.skipper.ui

/** Destinazioni del tab Uscita. */
enum class OutingRoute() {
    Booking,

    Requests,

    Departure,

    External,
}
