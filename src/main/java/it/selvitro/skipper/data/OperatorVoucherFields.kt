/*
 * Holds the job fields of an Operator voucher and lets callers read or compare any one of them by
 * a string key equal to its property name, which is also its default serialized name. A caller can
 * walk KEYS and call same on two instances to find which fields differ, then use jsonValue to read
 * the values. An unknown key gives null from jsonValue and counts as equal in same, so a misspelt
 * key is skipped instead of raising an error.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Campi di job del voucher di un Operator, confrontabili campo per campo tramite la loro chiave JSON.
 */
@Serializable
data class OperatorVoucherFields(
    val date: String,
    val time: String? = null,
    val pickup: String? = null,
    val dropoff: String? = null,
    val itinerary: String? = null,
    val pax: Int,
    val childSeat: Boolean = false,
    val driverId: String? = null,
    val vehicleId: String? = null,
    val crewName: String? = null,
    val noteToClient: String? = null,
    val locale: String,
) {
    /** Valore JSON di un campo (null se la chiave è sconosciuta). */
    fun jsonValue(key: String): Any? = when (key) {
        "date" -> date
        "time" -> time
        "pickup" -> pickup
        "dropoff" -> dropoff
        "itinerary" -> itinerary
        "pax" -> pax
        "childSeat" -> childSeat
        "driverId" -> driverId
        "vehicleId" -> vehicleId
        "crewName" -> crewName
        "noteToClient" -> noteToClient
        "locale" -> locale
        else -> null
    }

    /** True se [key] vale lo stesso in [other]; le chiavi sconosciute contano come uguali. */
    fun same(key: String, other: OperatorVoucherFields): Boolean = when (key) {
        "date" -> date == other.date
        "time" -> time == other.time
        "pickup" -> pickup == other.pickup
        "dropoff" -> dropoff == other.dropoff
        "itinerary" -> itinerary == other.itinerary
        "pax" -> pax == other.pax
        "childSeat" -> childSeat == other.childSeat
        "driverId" -> driverId == other.driverId
        "vehicleId" -> vehicleId == other.vehicleId
        "crewName" -> crewName == other.crewName
        "noteToClient" -> noteToClient == other.noteToClient
        "locale" -> locale == other.locale
        else -> true
    }

    /**
     * KEYS must name exactly the keys that jsonValue and same handle. A property added to the
     * class but missing from KEYS or from either when is never reported by a comparison over KEYS.
     * The list follows declaration order, from "date" to "locale".
     */
    companion object {
        /** Chiavi JSON di tutti i campi della classe. */
        val KEYS = listOf(
            "date", "time", "pickup", "dropoff", "itinerary", "pax", "childSeat",
            "driverId", "vehicleId", "crewName", "noteToClient", "locale",
        )
    }
}
