/*
 * Models one inbox row decoded by kotlinx.serialization and derives from its kind and id a stable
 * key and the chat target the row opens.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * A row of the chat inbox.
 */
@Serializable
data class SkipperInboxItem(
    val kind: String,              // "booking" | "customer" | "admin"
    val id: String? = null,
    val title: String,
    val subtitle: String? = null,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
    val unread: Int = 0,
    val ref: String? = null,
    val date: String? = null,
    val time: String? = null,
    val closed: Boolean = false,
) {
    val isAdmin: Boolean get() = kind == "admin"
    val isBooking: Boolean get() = kind == "booking"
    /**
     * All admin rows share one key; any other kind, unknown ones included, falls to "c:", and a
     * null id yields just "b:" or "c:".
     */
    val key: String get() = when {
        isAdmin -> "admin"
        isBooking -> "b:${id ?: ""}"
        else -> "c:${id ?: ""}"
    }

    /** The chat target this row opens, or null when a non-admin row has no id or an unknown kind. */
    val target: SkipperChatTarget?
        get() = when {
            // Tested before the blank-id check, so admin rows get a target even with a null id.
            isAdmin -> SkipperChatTarget.Admin(id)
            id.isNullOrBlank() -> null
            isBooking -> SkipperChatTarget.Booking(id)
            kind == "customer" -> SkipperChatTarget.Customer(id)
            else -> null
        }
}
