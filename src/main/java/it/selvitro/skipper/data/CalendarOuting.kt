/*
 * Holds one calendar entry for kotlinx.serialization, where the boat, time, format, seat, guest,
 * reference and pickup fields may be absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, kind, title, status or statusLabel is missing; other missing fields take
 * their defaults, so guests and amountNet become zero.
 */
@Serializable
data class CalendarOuting(
    val id: String,
    val kind: String,
    val boatId: String? = null,
    val boatName: String? = null,
    val time: String? = null,
    val title: String,
    val format: String? = null,
    val formatLabel: String? = null,
    val guests: Int = 0,
    val seats: CalendarSeats? = null,
    val guest: CalendarGuest? = null,
    val status: String,
    val statusLabel: String,
    val amountNet: Double = 0.0,
    val ref: String? = null,
    val pickup: String? = null,
)
