/*
 * Holds one transfer service as decoded by kotlinx.serialization, together with computed
 * properties that turn its raw text fields into display labels and epoch-millisecond instants.
 * Each getter recomputes its value on every access and keeps no state between calls. Time text is
 * parsed by trying several ISO formats in turn, and local values are read in the Europe/Rome zone.
 * Any parse failure gives null instead of throwing.
 */
package it.selvitro.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * The fields with no default (id, pax, vehicleType, priceTotal, status, isExternal, source) must
 * be present in the decoded input, or decoding fails.
 */
@Serializable
data class ServiceCard(
    val id: String,
    val refCode: String? = null,
    val date: String? = null,
    val slotTime: String? = null,
    val fromLabel: String? = null,
    val toLabel: String? = null,
    val routeLabel: String? = null,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    val pax: Int,
    val luggage: String? = null,
    val childSeat: Boolean? = null,
    val childSeats: Int? = null,
    val childSeatNote: String? = null,
    val notes: String? = null,
    val flightNumber: String? = null,
    val flightStatus: String? = null,
    val flightDelayMinutes: Int? = null,
    val flightEstimatedArrival: String? = null,
    val trainNumber: String? = null,
    val trainCarrier: String? = null,
    val trainStatus: String? = null,
    val trainDelayMinutes: Int? = null,
    val trainEstimatedArrival: String? = null,
    val vehicleType: String,
    val priceTotal: Double,
    val depositAmount: Double? = null,
    val balanceAmount: Double? = null,
    val balanceStatus: String? = null,
    val balanceMethod: String? = null,
    val balancePaidAt: String? = null,
    val balanceAuto: Boolean? = null,
    val status: String,
    val corsaStatus: String? = null,
    val assignedVehicleId: String? = null,
    val assignedVehicleLabel: String? = null,
    val assignedDriverId: String? = null,
    val assignedDriverName: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestLocale: String? = null,
    val trackingUrl: String? = null,
    val isExternal: Boolean,
    val cedibile: Boolean? = null,
    val serviceSheetUrl: String? = null,
    val contattato: Boolean? = null,
    val source: String,
    val supplierName: String? = null,
    val createdAt: String? = null,
    /** Link WhatsApp ospite. */
    val guestWaUrl: String? = null,
    val vehicleLocked: Boolean = false,
    val stopName: String? = null,
    val stopMinutes: Int? = null,
    val driverLateMinutes: Int? = null,
    val driverLateAt: String? = null,
    val live: RideLive? = null,
    val checkpoint: RideCheckpoint? = null,
    val checkpointDone: List<RideLiveDone>? = null,
    val noShowMinWaitMin: Int? = null,
    val noShowAllowedAt: String? = null,
    val pendingChange: PendingServiceChange? = null,
    val guestEmail: String? = null,
    val guestWaQuickUrl: String? = null,
    val addonLines: List<@Serializable(with = RigaCorsaSerializer::class) RigaCorsa>? = null,
    val detailLines: List<@Serializable(with = RigaCorsaSerializer::class) RigaCorsa>? = null,
) {
    /** Origine corsa per il badge: agenzia fornitrice oppure "Diretto". */
    val agencyLabel: String
        get() = when {
            // This check runs first, so a source of "bk" wins even when supplierName is set.
            source == "bk" -> "Azure Gate"
            // A null, empty or whitespace-only supplier name falls here, so the else branch only
            // sees a non-null name.
            supplierName?.trim().isNullOrEmpty() -> "Diretto"
            else -> supplierName!!.trim()
        }

    /** Arrivo voli stimato in `Europe/Rome`, con il ritardo se di almeno 15 minuti. */
    val flightEstimatedArrivalLabel: String?
        get() {
            val eta = flightEstimatedArrival ?: return null
            // An offset timestamp is tried first and a plain instant ending in Z second. Text that
            // fits neither gives null rather than an exception.
            val instant = runCatching { OffsetDateTime.parse(eta).toInstant() }
                .recoverCatching { Instant.parse(eta) }
                .getOrNull() ?: return null
            // The instant is shown in Rome local time, whatever the device zone is. Only hour and
            // minute are kept, zero-padded, so 9:05 becomes "09:05".
            val hm = instant.atZone(ZoneId.of("Europe/Rome")).toLocalTime()
            val s = "%02d:%02d".format(hm.hour, hm.minute)
            val delay = flightDelayMinutes
            // A delay of 14 gives the plain label and a delay of 15 adds "(+15 min)". Null or
            // negative delays never add the suffix.
            return if (delay != null && delay >= 15) "Arrivo stimato $s (+${delay} min)" else "Arrivo stimato $s"
        }

    // Built the same way as the flight label, from the train ETA and the train delay.
    val trainEstimatedArrivalLabel: String?
        get() {
            val eta = trainEstimatedArrival ?: return null
            val instant = runCatching { OffsetDateTime.parse(eta).toInstant() }
                .recoverCatching { Instant.parse(eta) }
                .getOrNull() ?: return null
            val hm = instant.atZone(ZoneId.of("Europe/Rome")).toLocalTime()
            val s = "%02d:%02d".format(hm.hour, hm.minute)
            val delay = trainDelayMinutes
            return if (delay != null && delay >= 15) "Arrivo stimato $s (+${delay} min)" else "Arrivo stimato $s"
        }

    /** Istante (ms epoch) dell'ORARIO impostato — data + fascia `slotTime` (Europe/Rome). */
    val scheduledStart: Long?
        get() = runCatching {
            // Returning from the runCatching block yields null when either part is missing, before
            // any parsing happens.
            val d = date ?: return@runCatching null
            val t = slotTime ?: return@runCatching null

            // Expects an ISO date and a time such as "14:30". Malformed text throws inside
            // runCatching and ends as null. A time that falls in a daylight-saving gap is moved
            // later by atZone.
            LocalDate.parse(d).atTime(LocalTime.parse(t))
                .atZone(ZoneId.of("Europe/Rome")).toInstant().toEpochMilli()
        }.getOrNull()

    val createdAtValue: Long?
        get() {
            // Surrounding whitespace is dropped, so blank text counts as absent.
            val raw = createdAt?.trim()
            if (raw.isNullOrEmpty()) return null

            // Three formats are tried in order: offset timestamp, instant, then bare date.
            return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
                .recoverCatching { Instant.parse(raw).toEpochMilli() }
                .recoverCatching {
                    // A bare date counts as midnight at the start of that day in Rome.
                    LocalDate.parse(raw).atStartOfDay(ZoneId.of("Europe/Rome"))
                        .toInstant().toEpochMilli()
                }
                .getOrNull()
        }
}
