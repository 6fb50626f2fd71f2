/*
 * Maps each booking's guest count onto numbered seats and pulls departure keys out of item ids.
 */
package it.selvitro.skipper.data

// `seatGroups` returns, for each seat, the index of the booking mapped onto
// it (null = no booking on that seat). Seats are filled in booking order;
// bookings that no longer fit are left out.
fun seatGroups(guestsPerBooking: List<Int>, seatsMax: Int): List<Int?> {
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
    return out.toList()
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
