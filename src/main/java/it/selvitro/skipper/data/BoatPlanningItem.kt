/*
 * A serializable planning entry for a boat: slot placement (start slot, duration, row), seat
 * counts, booking ids and guest contact and route fields, with defaults so most fields may be
 * absent when decoding.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatPlanningItem(
  val id: String,
  val kind: String,
  val boatId: String? = null,
  val refCode: String? = null,
  val title: String,
  val guestName: String? = null,
  val charterFormat: String? = null,
  val charterFormatLabel: String? = null,
  val seatsTaken: Int = 0,
  val seatsMax: Int = 0,
  val departureKey: String? = null,
  val bookingIds: List<String> = emptyList(),
  val slotTime: String? = null,
  val startSlot: Int = 0,
  val durationSlots: Int = 1,
  val conflict: Boolean = false,
  val row: Int = 0,
  val status: String? = null,
  val boatName: String? = null,
  val externalLabel: String? = null,
  val pickup: String? = null,
  val dropoff: String? = null,
  val guestPhone: String? = null,
  val guestWaQuickUrl: String? = null,
) {
  /**
   * Builds a one-line route label from pickup and dropoff.
   */
  val routeLine: String?
    get() {
      // A null or empty pickup gives null, even when a dropoff is set.
      val p = pickup?.takeIf { it.isNotEmpty() } ?: return null
      // A dropoff equal to the pickup is dropped, so pickup "A" with dropoff "A" yields just "A".
      val d = dropoff?.takeIf { it.isNotEmpty() && it != p }
      return if (d != null) "$p → $d" else p
    }
}
