/*
 * Maps each booking's guest count onto groups of seats and pulls departure keys out of item ids.
 */
package it.selvitro.skipper.data

/** One booking's seats on a departure; [free] counts the seats left free after it. */
data class SeatGroup(val seats: Int, val free: Int)

// `seatGroups` maps each booking onto numbered seats, in booking order (null =
// no booking on that seat; bookings that no longer fit are left out), and
// returns one group per booking with the seats it holds. The free seats are
// counted on the last group, a lone empty group when there are no bookings.
fun seatGroups(guestsPerBooking: List<Int>, seatsMax: Int): List<SeatGroup> {
    // No seats gives an empty list.
    if (seatsMax <= 0) return emptyList()
    val out = arrayOfNulls<Int?>(seatsMax)
    var cursor = 0
    guestsPerBooking.forEachIndexed { group, seats ->
        repeat(maxOf(0, seats)) {
            if (cursor < seatsMax) {
                out[cursor] = group
                cursor += 1
            }
        }
    }
    val groups = guestsPerBooking.indices.map { g -> SeatGroup(out.count { it == g }, 0) }
        .ifEmpty { listOf(SeatGroup(0, 0)) }
    return groups.dropLast(1) + groups.last().copy(free = out.count { it == null })
}

// Vale solo per itemId `dep:<key>` di kind "departure" con chiave non vuota;
// altrimenti null.

fun departureKeyFromItemId(id: String, kind: String): String? {
    if (kind != "departure") return null
    if (!id.startsWith("dep:")) return null
    val key = id.removePrefix("dep:")
    // A bare "dep:" leaves an empty key, so null is returned.
    return key.ifEmpty { null }
}
