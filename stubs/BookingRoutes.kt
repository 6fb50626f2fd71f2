/*
 * Backend stand-in for shared departures and bookings: the week's departures with their seats,
 * a departure's detail, selling seats by hand (a recorded service on the departure), a booking's
 * detail, collecting its balance and opening its chat, the open charter requests, and confirming,
 * declining or answering a request.
 */
package it.selvitro.skipper.stubs

import it.selvitro.skipper.data.BkBookingChatOpen
import it.selvitro.skipper.data.BkBookingResponse
import it.selvitro.skipper.data.BkCollectResponse
import it.selvitro.skipper.data.CharterDecisionResponse
import it.selvitro.skipper.data.DepartureBoat
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.OpenRequestRow
import it.selvitro.skipper.data.ReplyResponse
import it.selvitro.skipper.data.RequestsResponse
import it.selvitro.skipper.data.SeatCreateResponse
import it.selvitro.skipper.data.UpcomingDeparture
import it.selvitro.skipper.data.UpcomingDeparturesResponse
import it.selvitro.skipper.data.UpcomingSeat
import java.time.LocalDate

private fun Call.departureParam(): Departure =
    acc.departure(param("key")) ?: fail(404, "not_found", "Partenza non trovata.")

fun Call.bookingParam(): Booking =
    acc.bookings.firstOrNull { it.id == param("id") } ?: fail(404, "not_found", "Prenotazione non trovata.")

/** The charter request of the path; 409 once it is no longer open. */
fun Call.openRequest(): Booking {
    val b = bookingParam()
    if (b.kind != "charter") fail(404, "not_found", "Richiesta non trovata.")
    if (b.status != "pending") fail(409, "already_handled", "La richiesta è già stata gestita.")
    return b
}

/** Confirms or declines an open request; the guest's charter link shares it. */
fun Account.decide(b: Booking, confirm: Boolean, hostResponse: String?) {
    if (confirm && isClosed(b.boatId, b.date)) invalid("${boat(b.boatId)?.name} è chiusa quel giorno.")
    hostResponse?.takeIf { it.isNotBlank() }?.let { b.hostResponse = it.trim() }
    b.status = if (confirm) "confirmed" else "declined"
}

internal fun Routes.bookingRoutes() {
    get("departures") {
        val acc = acc
        val days = query["days"]?.toIntOrNull()?.coerceIn(1, 60) ?: 7
        val today = today()
        val end = LocalDate.now(ROME).plusDays(days.toLong()).toString()
        UpcomingDeparturesResponse(
            days,
            acc.departures.filter { it.status != "cancelled" && it.date >= today && it.date < end }
                .sortedBy { it.date + it.time }
                .map { d ->
                    val taken = acc.seatsTaken(d)
                    val max = acc.seatsMax(d)
                    UpcomingDeparture(
                        d.key, d.date, acc.product(d.productId)?.name, d.time, acc.boat(d.boatId)?.name,
                        (max - taken).coerceAtLeast(0), taken, max, List(max) { UpcomingSeat(it < taken) },
                        when {
                            acc.isClosed(d.boatId, d.date) -> "closed"
                            taken >= max -> "full"
                            else -> "open"
                        },
                        acc.seatBookings(d).size + acc.seatServices(d).size,
                    )
                },
        )
    }

    get("departures/{key}") {
        val acc = acc
        val d = departureParam()
        val boat = acc.boat(d.boatId)
        DepartureDetail(
            d.key, acc.product(d.productId)?.name.orEmpty(), d.date, d.time, acc.product(d.productId)?.durationMin,
            acc.seatsTaken(d), acc.seatsMax(d),
            DepartureBoat(boat?.name ?: "Da assegnare", boat?.maxGuests ?: 0, url(boat?.image)),
            acc.seatBookings(d).map { acc.bookingModel(it) } + acc.seatServices(d).map(::serviceBooking),
        )
    }

    post("departures/{key}/seats") {
        val acc = acc
        val d = departureParam()
        val name = str("guestName")?.trim().orEmpty().ifEmpty { invalid("Scrivi il nome dell'ospite.") }
        val guests = num("guests")?.toInt() ?: 0
        if (guests < 1) invalid("Indica almeno un posto.")
        val free = acc.seatsMax(d) - acc.seatsTaken(d)
        if (guests > free) invalid(if (free <= 0) "La partenza è al completo." else "Restano solo $free posti.")
        val price = num("price") ?: 0.0
        if (price < 0 || (num("balanceAmount") ?: 0.0) < 0) invalid("Importo non valido.")
        val supplier = str("supplierId")?.takeIf { it.isNotBlank() }
            ?.let { acc.counterpart(it) ?: invalid("Fornitore sconosciuto.") }
        val product = acc.product(d.productId)
        val service = Service(
            state.newId("es"), "tour", d.date, d.time, durationMin = product?.durationMin, boatId = d.boatId,
            boatProductId = d.productId, tourName = product?.name, departureKey = d.key,
            channel = if (supplier != null) "agency" else "direct", supplierId = supplier?.id,
            supplierDueDate = supplier?.paymentTermsDays?.let { LocalDate.parse(d.date).plusDays(it.toLong()).toString() },
            routeFrom = d.pickup, pax = guests, guestName = name, guestPhone = str("guestPhone"),
            guestEmail = str("guestEmail"), price = price, balanceAmount = num("balanceAmount"),
            notes = str("notes"), createdAt = nowIso(),
        )
        acc.services += service
        SeatCreateResponse(true, service.id, free - guests, acc.extService(service))
    }

    get("bookings/{id}") { BkBookingResponse(acc.bookingModel(bookingParam())) }

    post("bookings/{id}/collect") {
        val acc = acc
        val b = bookingParam()
        when {
            b.balanceCollectedAt != null -> BkCollectResponse(true, alreadyCollected = true, booking = acc.bookingModel(b))
            b.status != "confirmed" -> invalid("La prenotazione non è confermata.")
            (b.netDue ?: 0.0) <= 0.0 -> invalid("Non c'è un saldo da incassare.")
            else -> {
                b.balanceCollectedAt = nowIso()
                BkCollectResponse(true, alreadyCollected = false, booking = acc.bookingModel(b))
            }
        }
    }

    post("bookings/{id}/chat") {
        val acc = acc
        val b = bookingParam()
        if (b.status !in LIVE) fail(409, "chat_unavailable", "La chat non è disponibile per questa prenotazione.")
        val thread = acc.threads.firstOrNull { it.bookingId == b.id }
            ?: ChatThread(
                state.newId("th"), "booking", "${b.guestName ?: "Ospite"} · ${b.refCode}", b.id, b.guestName, b.guestPhone,
            ).also { acc.threads += it }
        b.threadId = thread.id
        BkBookingChatOpen(thread.id)
    }

    get("requests") {
        val acc = acc
        val today = today()
        RequestsResponse(
            acc.bookings.filter { it.kind == "charter" && it.status == "pending" && it.date >= today }
                .sortedBy { it.date }
                .map { b ->
                    OpenRequestRow(
                        b.id, b.refCode, "charter", b.charterFormat, FORMAT_LABELS[b.charterFormat], acc.boat(b.boatId)?.name,
                        b.date, b.time ?: acc.slot(b.boatId, b.charterFormat).start, b.guests, b.guestName, b.guestPhone,
                        b.priceTotal, b.createdAt, b.message, b.netDue, b.depositPaid, b.hostResponse, waUrl(b.guestPhone),
                    )
                },
        )
    }

    for (confirm in listOf(true, false)) {
        post("charters/{id}/" + if (confirm) "confirm" else "decline") {
            acc.decide(openRequest(), confirm, str("hostResponse"))
            CharterDecisionResponse(true, if (confirm) "confirmed" else "declined")
        }
    }

    post("charters/{id}/reply") {
        val b = bookingParam()
        if (b.kind != "charter") fail(404, "not_found", "Richiesta non trovata.")
        b.hostResponse = str("hostResponse")?.trim()?.takeIf { it.isNotEmpty() } ?: invalid("Scrivi una risposta.")
        ReplyResponse(true, b.hostResponse!!)
    }
}
