/*
 * The thread a chat screen opens: the support (admin) thread, a booking's or a customer's.
 */
package it.selvitro.skipper.data

/** Destinazione di una chat. Admin con id nullo apre un nuovo thread col supporto. */
sealed interface SkipperChatTarget {
    data class Admin(val threadId: String?) : SkipperChatTarget
    data class Booking(val id: String) : SkipperChatTarget
    data class Customer(val id: String) : SkipperChatTarget
}
