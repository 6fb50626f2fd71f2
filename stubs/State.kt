/*
 * In-memory state of the backend stand-in: the operator accounts and everything each one holds,
 * read afresh at every start from standin-seed.json (its "{today}", "{today+N}", "{today-N}"
 * dates made absolute), plus the views that several route files share: the outings of a day, a
 * shared departure's seats, closed days, and the app models built from the stored records.
 */
package it.selvitro.skipper.stubs

import it.selvitro.skipper.data.BkBookingChat
import it.selvitro.skipper.data.BkBookingService
import it.selvitro.skipper.data.BoatDetail
import it.selvitro.skipper.data.BoatProductDetail
import it.selvitro.skipper.data.BoatProductPrice
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.data.CharterSlotWindow
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.ExtLedger
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.GaraCard
import it.selvitro.skipper.data.ListinoCell
import it.selvitro.skipper.data.MyGaraOffer
import it.selvitro.skipper.data.SkipperProfile
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.TreeSet
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

val ROME: ZoneId = ZoneId.of("Europe/Rome")

fun today(): String = LocalDate.now(ROME).toString()
fun nowIso(): String = OffsetDateTime.now(ROME).truncatedTo(ChronoUnit.SECONDS).toString()
fun nowHm(): String = LocalTime.now(ROME).toString().take(5)

/** Charter formats and their labels; a boat's charterSlots give each one's time window. */
val FORMAT_LABELS = mapOf("full" to "Giornata intera", "half" to "Mezza giornata", "sunset" to "Tramonto")
val DEFAULT_SLOTS = mapOf(
    "full" to CharterSlotWindow("09:00", "17:00"),
    "half" to CharterSlotWindow("09:00", "13:00"),
    "sunset" to CharterSlotWindow("18:00", "20:30"),
)

/** Bookings that hold their seats or boat. */
val LIVE = setOf("confirmed", "pending")

@Serializable
class Seed(val ports: List<Port>, val catalog: Catalog, val accounts: List<Account>)

@Serializable
class Port(val id: String, val name: String, val lat: Double, val lon: Double)

/** The listino catalogue shared by all operators: departure points and destinations. */
@Serializable
class Catalog(val departures: MutableList<CatalogItem>, val destinations: MutableList<CatalogItem>)

/** One operator account: its sign-in, settings and everything it runs. */
@Serializable
class Account(
    val id: String,
    var email: String,
    var password: String,
    var profile: SkipperProfile,
    var homePort: String? = null,
    var fuelPricePerLiter: Double? = null,
    val directBooking: MutableMap<String, Boolean> = mutableMapOf("boat" to false, "tour" to false),
    val boats: MutableList<Boat> = mutableListOf(),
    val products: MutableList<Product> = mutableListOf(),
    val departures: MutableList<Departure> = mutableListOf(),
    val bookings: MutableList<Booking> = mutableListOf(),
    val services: MutableList<Service> = mutableListOf(),
    val counterparts: MutableList<Counterpart> = mutableListOf(),
    val clients: MutableList<ClientRow> = mutableListOf(),
    val threads: MutableList<ChatThread> = mutableListOf(),
    val gare: MutableList<GaraCard> = mutableListOf(),
    /** The data file's closures; [closed] holds them from then on. */
    private val closures: List<ClosureItem> = emptyList(),
    val pushTokens: MutableList<String> = mutableListOf(),
    /** Departure points and destinations this operator proposed for the listino catalogue. */
    val proposals: Catalog = Catalog(mutableListOf(), mutableListOf()),
    /** Offers made on gare, and the gare declined (job ids). */
    val gareOffers: MutableList<MyGaraOffer> = mutableListOf(),
    val gareDeclined: MutableSet<String> = mutableSetOf(),
    /** Contacts with clients (calls, WhatsApp, emails), oldest first. */
    val contactLog: MutableList<ContactEntry> = mutableListOf(),
    /** Each service's voucher, by service id. */
    val vouchers: MutableMap<String, Voucher> = mutableMapOf(),
) {
    /** Closed days (ISO dates) per boat id. */
    @Transient
    val closed: MutableMap<String, TreeSet<String>> = HashMap()

    init {
        closures.forEach { c -> closed.getOrPut(c.boatId) { TreeSet() }.addAll(days(c.from, c.to)) }
    }
}

/** A boat: its catalogue record (the app's BoatDetail), consumption, slot windows and listino. */
@Serializable
class Boat(
    val id: String,
    var detail: BoatDetail,
    var fuelLpnm: Double? = null,
    val charterSlots: MutableMap<String, CharterSlotWindow> = DEFAULT_SLOTS.toMutableMap(),
    var itineraryHint: String? = null,
    var listino: MutableList<ListinoCell> = mutableListOf(),
) {
    val name: String get() = detail.name ?: "Barca"
    val maxGuests: Int get() = detail.maxGuests ?: 0
    val image: String? get() = detail.images?.firstOrNull()

    fun netPrice(format: String?): Double? = when (format) {
        "full" -> detail.netPriceFullDay
        "half" -> detail.netPriceHalfDay
        "sunset" -> detail.netPriceSunset
        else -> null
    }
}

/** A tour product; its shared departures run [durationMin] minutes. */
@Serializable
class Product(
    val id: String,
    var detail: BoatProductDetail,
    var prices: List<BoatProductPrice> = emptyList(),
    val durationMin: Int = 240,
) {
    val name: String get() = detail.name ?: "Tour"
}

/** A shared-tour departure: seats sold one by one ([seats], else the boat's capacity). */
@Serializable
class Departure(
    val productId: String,
    var boatId: String? = null,
    val date: String,
    val time: String,
    val seats: Int? = null,
    val pickup: String? = null,
    var status: String = "open",
) {
    val key: String get() = "$productId-$date-${time.replace(":", "")}"
}

/**
 * A booking made through the sales channels: a private charter ([kind] "charter"; "pending" is
 * an open request, which [token] lets the guest's charter link answer) or seats of a shared
 * departure ([kind] "seat", with [departureKey]). [netDue] is the balance to collect on board.
 */
@Serializable
class Booking(
    val id: String,
    val refCode: String,
    val kind: String = "charter",
    val departureKey: String? = null,
    var boatId: String? = null,
    val date: String,
    val time: String? = null,
    val charterFormat: String? = null,
    val guests: Int,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val guestLocale: String? = "it",
    var status: String = "pending",
    val priceTotal: Double = 0.0,
    val netDue: Double? = null,
    val depositPaid: Boolean = false,
    var balanceCollectedAt: String? = null,
    val channel: String? = "web",
    val notes: String? = null,
    val message: String? = null,
    var hostResponse: String? = null,
    val createdAt: String? = null,
    val pickup: String? = null,
    val extras: List<String> = emptyList(),
    val token: String? = null,
    var threadId: String? = null,
)

/**
 * A service the operator records by hand (the app's ExtService less what is computed): a charter
 * or tour sold through a supplier, handed to an external operator, or seats of a shared
 * departure ([departureKey]). [collected] is the amount collected, null until then.
 */
@Serializable
class Service(
    val id: String,
    var kind: String = "charter",
    var date: String,
    var time: String? = null,
    var endTime: String? = null,
    var durationMin: Int? = null,
    var charterFormat: String? = null,
    var boatId: String? = null,
    var boatProductId: String? = null,
    var tourName: String? = null,
    var departureKey: String? = null,
    var externalOperatorId: String? = null,
    var externalOperatorCost: Double? = null,
    var externalOperatorSettledAt: String? = null,
    var channel: String = "direct",
    var supplierId: String? = null,
    var supplierDueDate: String? = null,
    var supplierSettledAt: String? = null,
    var routeFrom: String? = null,
    var routeTo: String? = null,
    var pax: Int? = null,
    var guestName: String? = null,
    var guestPhone: String? = null,
    var guestEmail: String? = null,
    var guestLocale: String? = null,
    var price: Double = 0.0,
    var balanceAmount: Double? = null,
    var collected: Double? = null,
    var collectedAt: String? = null,
    var notes: String? = null,
    var clientPrice: Double? = null,
    var itinerary: String? = null,
    val createdAt: String? = null,
)

/** A chat thread: "admin" (with the platform), "booking" (a booking's guest) or "customer". */
@Serializable
class ChatThread(
    val id: String,
    val kind: String,
    var title: String,
    val bookingId: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    var closed: Boolean = false,
    val messages: MutableList<ChatMsg> = mutableListOf(),
)

/** A chat message; [sender] is "operator" (the app's own), "admin" or "customer". */
@Serializable
class ChatMsg(
    val id: String,
    val sender: String,
    val senderName: String? = null,
    val body: String,
    val createdAt: String,
    val kind: String? = null,
    var readAt: String? = null,
)

/** Everything one started stand-in holds. */
class State(seed: Seed, val tokenTtlSeconds: Long) {
    val ports = seed.ports
    val catalog = seed.catalog
    val accounts = seed.accounts.toMutableList()

    /** Uploaded images by name, served at /media/{name} (beside the data file's standin-media/). */
    val media = HashMap<String, ByteArray>()

    /** Live access tokens (to account id and expiry, epoch ms) and refresh tokens (to account id). */
    val accessTokens = HashMap<String, Pair<String, Long>>()
    val refreshTokens = HashMap<String, String>()

    private var counter = 1000
    fun newId(prefix: String) = "$prefix${++counter}"
    fun newRef() = "SK-${++counter}"

    fun port(idOrName: String?): Port? =
        ports.firstOrNull { it.id.equals(idOrName, true) || it.name.equals(idOrName, true) }

    companion object {
        fun seeded(tokenTtlSeconds: Long): State {
            val text = State::class.java.getResource("/standin-seed.json")!!.readText()
            val today = LocalDate.now(ROME)
            val dated = Regex("""\{today([+-]\d+)?}""").replace(text) {
                today.plusDays(it.groupValues[1].ifEmpty { "0" }.toLong()).toString()
            }
            return State(J.decodeFromString(Seed.serializer(), dated), tokenTtlSeconds)
        }
    }
}

fun days(from: String, to: String): List<String> {
    val end = LocalDate.parse(to)
    return generateSequence(LocalDate.parse(from)) { it.plusDays(1) }.takeWhile { it <= end }
        .map { it.toString() }.toList()
}

fun minutes(hm: String): Int = hm.take(2).toInt() * 60 + hm.substring(3, 5).toInt()

fun waUrl(phone: String?): String? =
    phone?.filter(Char::isDigit)?.takeIf { it.isNotEmpty() }?.let { "https://wa.me/$it" }

fun Account.boat(id: String?) = boats.firstOrNull { it.id == id }
fun Account.product(id: String?) = products.firstOrNull { it.id == id }
fun Account.departure(key: String?) = departures.firstOrNull { it.key == key }
fun Account.counterpart(id: String?) = counterparts.firstOrNull { it.id == id }
fun Account.isClosed(boatId: String?, date: String) = closed[boatId]?.contains(date) == true

/** The boat's window for a charter format (the default one where it has none). */
fun Account.slot(boatId: String?, format: String?): CharterSlotWindow =
    boat(boatId)?.charterSlots?.get(format) ?: DEFAULT_SLOTS[format] ?: DEFAULT_SLOTS.getValue("half")

fun Account.seatBookings(d: Departure) = bookings.filter { it.departureKey == d.key && it.status in LIVE }
fun Account.seatServices(d: Departure) = services.filter { it.departureKey == d.key }
fun Account.seatsTaken(d: Departure) = seatBookings(d).sumOf { it.guests } + seatServices(d).sumOf { it.pax ?: 0 }
fun Account.seatsMax(d: Departure) = d.seats ?: boat(d.boatId)?.maxGuests ?: 0

/** What a booking earns the operator: the boat's net price for the format, or per seat. */
fun Account.netOf(b: Booking): Double = when (b.kind) {
    "seat" -> boat(departure(b.departureKey)?.boatId)?.detail?.netPricePerSeat?.times(b.guests)
    else -> boat(b.boatId)?.netPrice(b.charterFormat)
} ?: b.priceTotal

/**
 * One thing on the water on a day, as home, planning, calendar and closures see it: a shared
 * departure (id = its key), a private charter or an open request (id = booking id), or a
 * recorded service (id = service id; [outsourcedTo] names the external operator running it).
 */
class Outing(
    val kind: String,
    val id: String,
    val date: String,
    val time: String?,
    val minutes: Int,
    val boatId: String?,
    val title: String,
    val guests: Int,
    val status: String,
    val seatsMax: Int = 0,
    val format: String? = null,
    val amountNet: Double = 0.0,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val pickup: String? = null,
    val dropoff: String? = null,
    val ref: String? = null,
    val label: String? = null,
    val outsourcedTo: String? = null,
    val bookingIds: List<String> = emptyList(),
) {
    val own: Boolean get() = outsourcedTo == null && kind != "request"

    fun covers(hm: String) = time != null && time <= hm && minutes(hm) < minutes(time) + this.minutes
}

/** The outings of [date], by time. */
fun Account.outings(date: String): List<Outing> = buildList {
    departures.filter { it.date == date && it.status != "cancelled" }.forEach { d ->
        val taken = seatsTaken(d)
        val max = seatsMax(d)
        val sold = seatBookings(d)
        add(Outing(
            "departure", d.key, date, d.time, product(d.productId)?.durationMin ?: 240, d.boatId,
            product(d.productId)?.name ?: "Tour", taken, if (taken >= max) "full" else "open", max,
            amountNet = sold.sumOf { netOf(it) } + seatServices(d).sumOf { it.price }, pickup = d.pickup,
            bookingIds = sold.map { it.id } + seatServices(d).map { it.id },
        ))
    }
    bookings.filter { it.date == date && it.kind == "charter" && it.status in LIVE }.forEach { b ->
        val slot = slot(b.boatId, b.charterFormat)
        val start = b.time ?: slot.start
        val status = when {
            b.status == "pending" -> "waiting"
            b.depositPaid -> "confirmed"
            else -> "awaiting_deposit"
        }
        add(Outing(
            if (b.status == "pending") "request" else "charter", b.id, date, start,
            minutes(slot.end) - minutes(slot.start), b.boatId, "Uscita privata", b.guests, status,
            format = b.charterFormat, amountNet = netOf(b), guestName = b.guestName,
            guestPhone = b.guestPhone, pickup = b.pickup, ref = b.refCode,
        ))
    }
    services.filter { it.date == date && it.departureKey == null }.forEach { s ->
        val span = s.durationMin ?: s.time?.let { t -> s.endTime?.let { minutes(it) - minutes(t) } } ?: 240
        add(Outing(
            "external", s.id, date, s.time, span, s.boatId,
            s.tourName ?: FORMAT_LABELS[s.charterFormat] ?: "Servizio", s.pax ?: 0, "confirmed",
            format = s.charterFormat, amountNet = s.price, guestName = s.guestName,
            guestPhone = s.guestPhone, pickup = s.routeFrom, dropoff = s.routeTo,
            label = counterpart(s.supplierId)?.name ?: "Diretto",
            outsourcedTo = counterpart(s.externalOperatorId)?.name,
        ))
    }
}.sortedBy { it.time ?: "99" }

/** Dates from [from] on that hold any booking, departure or service, in order. */
fun Account.datesFrom(from: String): List<String> =
    (departures.map { it.date } + bookings.map { it.date } + services.map { it.date })
        .filter { it >= from }.distinct().sorted()

/** A booking as the app's DepartureBooking (source "bk"). */
fun Account.bookingModel(b: Booking): DepartureBooking {
    val dep = departure(b.departureKey)
    val boat = boat(b.boatId ?: dep?.boatId)
    return DepartureBooking(
        b.id, b.refCode, b.guestName, b.guestPhone, b.guests, b.status, b.priceTotal, b.depositPaid,
        b.guestEmail, b.netDue, b.balanceCollectedAt != null, b.balanceCollectedAt, b.channel, b.notes,
        b.createdAt, "bk", b.guestLocale, waUrl(b.guestPhone),
        BkBookingService(
            b.date, b.time ?: dep?.time ?: slot(b.boatId, b.charterFormat).start,
            product(dep?.productId)?.name ?: "Uscita privata", FORMAT_LABELS[b.charterFormat], boat?.name,
            b.pickup ?: dep?.pickup ?: boat?.detail?.departurePort, null,
            product(dep?.productId)?.detail?.description, b.extras,
        ),
        BkBookingChat(b.status in LIVE, b.threadId),
    )
}

/** Seats sold by hand on a departure, as a DepartureBooking (source "external", id = service id). */
fun serviceBooking(s: Service) = DepartureBooking(
    s.id, guestName = s.guestName, guestPhone = s.guestPhone, guests = s.pax ?: 0, status = "confirmed",
    priceTotal = s.price, guestEmail = s.guestEmail, netDue = s.balanceAmount,
    balanceCollected = s.collected != null, balanceCollectedAt = s.collectedAt, channel = s.channel,
    notes = s.notes, createdAt = s.createdAt, source = "external", guestLocale = s.guestLocale,
    guestWaQuickUrl = waUrl(s.guestPhone),
)

/**
 * A service as the app's ExtService. Ledger: incasso = what was collected; avere = what the
 * operator is still owed of the price, dare = what was collected beyond it (owed on to the
 * supplier), both nil once the supplier is settled; margin = price less the external operator.
 */
fun Account.extService(s: Service): ExtService {
    val incasso = s.collected ?: 0.0
    val open = s.supplierSettledAt == null
    return ExtService(
        s.id, s.kind, s.date, s.time, s.endTime, s.durationMin, s.charterFormat, FORMAT_LABELS[s.charterFormat],
        s.boatId, boat(s.boatId)?.name, s.boatProductId, s.tourName, s.externalOperatorId,
        counterpart(s.externalOperatorId)?.name, s.externalOperatorCost, s.externalOperatorSettledAt,
        s.channel, s.supplierId, counterpart(s.supplierId)?.name, s.supplierDueDate, s.supplierSettledAt,
        s.routeFrom, s.routeTo, s.pax, s.guestName, s.guestPhone, s.guestEmail, s.price, s.balanceAmount,
        margin = s.price - (s.externalOperatorCost ?: 0.0),
        ledger = ExtLedger(
            incasso,
            avere = if (open) (s.price - incasso).coerceAtLeast(0.0) else 0.0,
            dare = if (open && s.supplierId != null) (incasso - s.price).coerceAtLeast(0.0) else 0.0,
            riscosso = s.collected != null,
            incassato = s.collected != null && incasso >= (s.balanceAmount ?: s.price),
        ),
        notes = s.notes, clientPrice = s.clientPrice, itinerary = s.itinerary, guestLocale = s.guestLocale,
        guestWaQuickUrl = waUrl(s.guestPhone),
    )
}
