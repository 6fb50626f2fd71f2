/*
 * Backend stand-in for the operator's agenda: home (today's outings, the next one, counts, fleet
 * status, outsourced services), the planning day with its boat lanes and the boat reassignment,
 * and the month calendar, all computed from the outings of the state.
 */
package it.selvitro.skipper.stubs

import it.selvitro.core.model.OkResponse
import it.selvitro.skipper.data.BoatLane
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.CalendarBoat
import it.selvitro.skipper.data.CalendarDay
import it.selvitro.skipper.data.CalendarGuest
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.CalendarSeats
import it.selvitro.skipper.data.HomeFleetBoat
import it.selvitro.skipper.data.OutsourcedRow
import it.selvitro.skipper.data.PlanningDayResponse
import it.selvitro.skipper.data.SkipperHomeData
import it.selvitro.skipper.data.TodayDeparture
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Departures go by "dep:<key>" in home and planning (the app's departureKeyFromItemId). */
private fun Outing.itemId() = if (kind == "departure") "dep:$id" else id

private fun outsourcedRow(o: Outing) =
    OutsourcedRow(o.id, o.title, o.time, o.guestName, o.guests, o.outsourcedTo.orEmpty(), o.label)

/** The `date` query value, checked. */
fun Call.dateQuery(name: String = "date"): String =
    query[name]?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: invalid("Data non valida.")

/** The boats a `boatIds` value selects: "all" (or nothing) for every boat, else "id,id". */
fun Call.selectedBoats(value: String?): List<Boat> =
    if (value.isNullOrEmpty() || value == "all") acc.boats
    else value.split(',').map { acc.boat(it) ?: fail(404, "not_found", "Barca non trovata.") }

internal fun Routes.agendaRoutes() {
    get("home") {
        val acc = acc
        val today = today()
        val now = nowHm()
        val todays = acc.outings(today)
        val own = todays.filter { it.own }
        val next = acc.datesFrom(today).asSequence()
            .flatMap { d -> acc.outings(d).filter { it.own && (d > today || (it.time ?: "") >= now) } }
            .firstOrNull()
        SkipperHomeData(
            businessName = acc.profile.businessName,
            homeBase = state.port(acc.homePort)?.name ?: acc.homePort,
            date = today,
            todayCount = own.size,
            openRequestsCount = acc.bookings.count { it.status == "pending" && it.date >= today },
            unassignedCount = acc.datesFrom(today).sumOf { d -> acc.outings(d).count { it.own && it.boatId == null } },
            boatsCount = acc.boats.size,
            nextDeparture = next?.let { acc.todayDeparture(it) },
            nextScope = next?.let { if (it.date == today) "today" else "upcoming" },
            todayDepartures = own.map { acc.todayDeparture(it) },
            fleet = acc.boats.map { b ->
                val status = when {
                    acc.isClosed(b.id, today) -> "maintenance"
                    own.any { it.boatId == b.id && it.covers(now) } -> "at_sea"
                    else -> "in_port"
                }
                HomeFleetBoat(
                    b.id, b.name, url(b.image), b.maxGuests, status,
                    b.detail.netPriceFullDay, b.detail.netPriceHalfDay, b.detail.netPriceSunset,
                )
            },
            externalCount = todays.count { it.kind == "external" },
            outsourced = todays.filter { it.outsourcedTo != null }.map(::outsourcedRow),
        )
    }

    get("planning") {
        val acc = acc
        val date = dateQuery()
        val outings = acc.outings(date)
        val blocks = acc.boats.filter { acc.isClosed(it.id, date) }.map {
            BoatPlanningItem("closed:${it.id}", "block", it.id, title = "Chiusa", durationSlots = 48, boatName = it.name)
        }
        val items = outings.filter { it.outsourcedTo == null }.map { o ->
            BoatPlanningItem(
                o.itemId(), o.kind, o.boatId, o.ref, o.title, o.guestName, o.format, FORMAT_LABELS[o.format],
                o.guests, if (o.kind == "departure") o.seatsMax else acc.boat(o.boatId)?.maxGuests ?: 0,
                o.id.takeIf { o.kind == "departure" }, o.bookingIds, o.time,
                startSlot = o.time?.let { minutes(it) / 30 } ?: 0, durationSlots = maxOf(1, (o.minutes + 29) / 30),
                status = o.status, boatName = acc.boat(o.boatId)?.name, externalLabel = o.label,
                pickup = o.pickup, dropoff = o.dropoff, guestPhone = o.guestPhone, guestWaQuickUrl = waUrl(o.guestPhone),
            )
        } + blocks
        // Overlapping items of a boat's lane take separate rows and are marked as conflicts.
        val placed = items.groupBy { it.boatId }.values.flatMap { lane ->
            val rowEnds = mutableListOf<Int>()
            lane.sortedBy { it.startSlot }.map { item ->
                val end = item.startSlot + item.durationSlots
                var row = rowEnds.indexOfFirst { it <= item.startSlot }
                if (row < 0) { rowEnds += end; row = rowEnds.lastIndex } else rowEnds[row] = end
                val clash = item.boatId != null && lane.any {
                    it !== item && it.startSlot < end && item.startSlot < it.startSlot + it.durationSlots
                }
                item.copy(row = row, conflict = clash)
            }
        }
        PlanningDayResponse(
            date, 30,
            acc.boats.map { BoatLane(it.id, it.name, it.maxGuests, if (acc.isClosed(it.id, date)) "closed" else "open", url(it.image)) } +
                BoatLane(null, "Da assegnare"),
            placed.sortedWith(compareBy({ it.startSlot }, { it.row })),
            placed.count { it.boatId == null && it.kind != "request" },
            outings.filter { it.outsourcedTo != null }.map(::outsourcedRow),
        )
    }

    post("planning/assign-boat") {
        val acc = acc
        val id = str("id") ?: invalid("Uscita mancante.")
        val target = str("boatId")?.let { acc.boat(it) ?: invalid("Barca sconosciuta.") }
        // The item's date, guests, current boat and how to set it.
        val (date, guests, current, assign) = when (str("kind")) {
            "departure" -> acc.departure(id)?.let { d -> Move(d.date, acc.seatsTaken(d), d.boatId) { d.boatId = it } }
            "charter", "request" -> acc.bookings.firstOrNull { it.id == id && it.kind == "charter" }
                ?.let { b -> Move(b.date, b.guests, b.boatId) { b.boatId = it } }
            "external" -> acc.services.firstOrNull { it.id == id }?.let { s -> Move(s.date, s.pax ?: 0, s.boatId) { s.boatId = it } }
            else -> invalid("Questa uscita non si può spostare.")
        } ?: fail(404, "not_found", "Uscita non trovata.")
        if (current != str("fromBoatId")) fail(409, "conflict", "L'uscita è già stata spostata.")
        if (target != null) {
            if (acc.isClosed(target.id, date)) invalid("${target.name} è chiusa quel giorno.")
            if (guests > target.maxGuests) invalid("${target.name} porta al massimo ${target.maxGuests} persone.")
        }
        assign(target?.id)
        OkResponse(true)
    }

    get("calendar") {
        val acc = acc
        val month = runCatching { YearMonth.parse(query["month"]) }.getOrElse { invalid("Mese non valido.") }
        val boats = selectedBoats(query["boatIds"])
        val ids = boats.map { it.id }
        val all = query["boatIds"].isNullOrEmpty() || query["boatIds"] == "all"
        val first = month.atDay(1)
        val last = month.atEndOfMonth()
        val grid = days(
            first.minusDays(first.dayOfWeek.value - 1L).toString(),
            last.plusDays(7L - last.dayOfWeek.value).toString(),
        )
        val outings = grid.associateWith { d ->
            acc.outings(d).filter { it.outsourcedTo == null && (all || it.boatId in ids) }.map { acc.calendarOuting(it) }
        }
        val today = today()
        CalendarMonthResponse(
            month.toString(),
            month.month.getDisplayName(TextStyle.FULL, Locale.ITALIAN).replaceFirstChar { it.uppercase() } + " ${month.year}",
            today,
            grid,
            acc.boats.map { CalendarBoat(it.id, it.name) },
            grid.associateWith { d ->
                val list = outings.getValue(d)
                val shut = boats.filter { acc.isClosed(it.id, d) }
                val closed = boats.isNotEmpty() && shut.size == boats.size
                val waiting = list.count { it.kind == "request" }
                CalendarDay(
                    state = when {
                        closed -> "closed"
                        list.size > waiting -> "booked"
                        waiting > 0 -> "waiting"
                        else -> "free"
                    },
                    outings = list.size - waiting,
                    waiting = waiting,
                    closed = closed,
                    weather = calendarWeather(d, today),
                    dots = list.map { if (it.kind == "request") "waiting" else "booked" },
                    note = shut.takeIf { !closed && it.isNotEmpty() }?.joinToString(prefix = "Chiusa: ") { it.name },
                )
            },
            outings.filterValues { it.isNotEmpty() },
        )
    }
}

/** A planning item's place: date, guests, current boat, and how to put it on another. */
private data class Move(val date: String, val guests: Int, val boatId: String?, val assign: (String?) -> Unit)

private fun Account.todayDeparture(o: Outing) = TodayDeparture(
    o.itemId(), o.kind, o.title, o.time, boat(o.boatId)?.name, o.guests,
    if (o.kind == "departure") o.seatsMax else boat(o.boatId)?.maxGuests ?: 0,
    FORMAT_LABELS[o.format], o.label.takeIf { o.kind == "external" }, o.date,
)

private val STATUS_LABELS = mapOf(
    "confirmed" to "Confermata", "awaiting_deposit" to "Attende l'acconto", "waiting" to "Da confermare",
    "full" to "Al completo",
)

/** Calendar kinds: a shared departure is "seat", the others keep theirs. */
private fun Account.calendarOuting(o: Outing) = CalendarOuting(
    o.id, if (o.kind == "departure") "seat" else o.kind, o.boatId, boat(o.boatId)?.name, o.time, o.title,
    o.format, FORMAT_LABELS[o.format], o.guests,
    CalendarSeats(o.guests, o.seatsMax).takeIf { o.kind == "departure" },
    o.guestName?.let { CalendarGuest(it, o.guestPhone) },
    o.status, STATUS_LABELS[o.status] ?: "${o.seatsMax - o.guests} posti liberi", o.amountNet, o.ref, o.pickup,
)
