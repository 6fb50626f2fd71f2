/*
 * Backend stand-in for the services the operator records by hand (ext-services: list by month or
 * date, detail, create, update, delete, collect, with a warning when the boat is already busy),
 * the counterparts (suppliers and external operators: list, create, update, archive, restore) and
 * the accounting computed from the services (the year's months, a month's rows per supplier and
 * per external operator, settling a supplier or an operator).
 */
package it.selvitro.skipper.stubs

import it.selvitro.core.model.OkResponse
import it.selvitro.skipper.data.AccountingMonth
import it.selvitro.skipper.data.AccountingMonthSummary
import it.selvitro.skipper.data.AccountingOperatorRow
import it.selvitro.skipper.data.AccountingService
import it.selvitro.skipper.data.AccountingSupplierRow
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.CounterpartResponse
import it.selvitro.skipper.data.CounterpartsResponse
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.ExtServiceResponse
import it.selvitro.skipper.data.ExtServicesResponse
import it.selvitro.skipper.data.SkipperAccounting
import java.time.LocalDate
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** An "HH:mm" time. */
val HM = Regex("""([01]\d|2[0-3]):[0-5]\d""")

/** Body keys of a service save (the app sends the boat as fleetId). */
private val SERVICE_KEYS = setOf(
    "kind", "date", "time", "durationMin", "charterFormat", "fleetId", "boatProductId", "externalOperatorId",
    "externalOperatorCost", "supplierId", "supplierDueDate", "routeFrom", "routeTo", "pax", "guestName",
    "guestPhone", "guestEmail", "guestLocale", "price", "balanceAmount", "notes", "clientPrice", "itinerary",
)
private val COUNTERPART_KEYS = setOf("kind", "name", "contact", "phone", "email", "iban", "paymentTermsDays", "notes")

/** "2026-07-18" as "18 luglio"; the text as given when it is no date. */
fun dayIt(date: String): String =
    runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("d MMMM", Locale.ITALIAN)) }.getOrDefault(date)

/** What a service is called in lists, accounting and vouchers. */
fun serviceTitle(s: Service): String =
    s.tourName ?: FORMAT_LABELS[s.charterFormat] ?: if (s.kind == "transfer") "Transfer" else "Servizio"

/** [old] with the body's [keys] written over it (blank texts as null), decoded back; 422 when it doesn't fit. */
private fun <T> Call.merged(serializer: KSerializer<T>, old: T, keys: Set<String>, rename: Map<String, String> = emptyMap()): T {
    val given = body.filterKeys { it in keys }.entries.associate { (k, v) ->
        (rename[k] ?: k) to if (v is JsonPrimitive && v.isString && v.content.isBlank()) JsonNull else v
    }
    return try {
        J.decodeFromJsonElement(serializer, JsonObject(J.encodeToJsonElement(serializer, old).jsonObject + given))
    } catch (e: SerializationException) {
        invalid("Dati non validi.")
    } catch (e: IllegalArgumentException) {
        invalid("Dati non validi.")
    }
}

private fun Call.serviceParam(): Service =
    acc.services.firstOrNull { it.id == param("id") } ?: fail(404, "not_found", "Servizio non trovato.")

private fun Call.counterpartParam(): Counterpart =
    acc.counterpart(param("id")) ?: fail(404, "not_found", "Controparte non trovata.")

/** [old] with the body over it, checked, its times, channel and tour name derived. */
private fun Call.savedService(old: Service, creating: Boolean): Service {
    val acc = acc
    listOf("kind" to "Scegli il tipo di servizio.", "date" to "Scegli la data.", "price" to "Scrivi il prezzo.").forEach { (key, message) ->
        if (body[key] is JsonNull || (creating && key !in body)) invalid(message)
    }
    val s = merged(Service.serializer(), old, SERVICE_KEYS, mapOf("fleetId" to "boatId"))
    if (s.kind !in setOf("charter", "tour", "transfer", "other")) invalid("Tipo di servizio non valido.")
    if (runCatching { LocalDate.parse(s.date) }.isFailure) invalid("Data non valida.")
    if (listOfNotNull(s.price, s.balanceAmount, s.externalOperatorCost, s.clientPrice).any { it < 0 }) invalid("Importo non valido.")
    if ((s.pax ?: 0) < 0) invalid("Numero di passeggeri non valido.")
    if (s.boatId != null && acc.boat(s.boatId) == null) invalid("Barca sconosciuta.")
    if (s.boatId != null && s.externalOperatorId != null) invalid("Scegli una tua barca o un operatore esterno, non entrambi.")
    if (s.supplierId != null && acc.counterpart(s.supplierId)?.kind != "supplier") invalid("Fornitore sconosciuto.")
    if (s.externalOperatorId != null && acc.counterpart(s.externalOperatorId)?.kind != "operator") invalid("Operatore esterno sconosciuto.")
    if (s.kind == "charter") {
        if (s.charterFormat !in FORMAT_LABELS) invalid("Scegli il formato dell'uscita.")
        val slot = acc.slot(s.boatId, s.charterFormat)
        s.time = slot.start
        s.endTime = slot.end
        s.durationMin = minutes(slot.end) - minutes(slot.start)
    } else {
        val time = s.time?.takeIf { HM.matches(it) } ?: invalid("Scrivi l'orario (HH:MM).")
        s.charterFormat = null
        s.endTime = s.durationMin?.let { "%02d:%02d".format((minutes(time) + it) / 60 % 24, (minutes(time) + it) % 60) }
    }
    if (s.kind == "tour") s.boatProductId?.let { s.tourName = (acc.product(it) ?: invalid("Tour sconosciuto.")).name }
    if (s.externalOperatorId == null) s.externalOperatorCost = null
    if (s.supplierId == null) s.supplierDueDate = null
    s.channel = if (s.supplierId != null) "agency" else "direct"
    return s
}

/** A warning when the service's boat is closed or already out at that time. */
private fun Account.busyWarning(s: Service): String? {
    val boat = boat(s.boatId) ?: return null
    if (s.departureKey != null) return null
    if (isClosed(boat.id, s.date)) return "${boat.name} è chiusa il ${dayIt(s.date)}: controlla le chiusure."
    val start = minutes(s.time ?: return null)
    val end = start + (s.durationMin ?: 60)
    val clash = outings(s.date).firstOrNull {
        it.boatId == boat.id && it.id != s.id && it.time != null && minutes(it.time) < end && start < minutes(it.time) + it.minutes
    } ?: return null
    return "${boat.name} è già impegnata il ${dayIt(s.date)} alle ${clash.time} (${clash.title}): controlla il planning."
}

private fun Account.serviceReply(s: Service) = ExtServiceResponse(true, extService(s), busyWarning(s))

private fun Call.savedCounterpart(old: Counterpart, creating: Boolean): Counterpart {
    if ((creating || "name" in body) && str("name").isNullOrBlank()) invalid("Scrivi il nome.")
    val c = merged(Counterpart.serializer(), old, COUNTERPART_KEYS)
    if (c.kind !in setOf("supplier", "operator")) invalid("Tipo di controparte non valido.")
    if ((c.paymentTermsDays ?: 0) < 0) invalid("Giorni di pagamento non validi.")
    return c.copy(name = c.name.trim())
}

private fun monthLabel(month: String): String =
    Month.of(month.takeLast(2).toInt()).getDisplayName(TextStyle.FULL_STANDALONE, Locale.ITALIAN).replaceFirstChar { it.uppercase() }

private fun summary(month: String, list: List<ExtService>) = AccountingMonthSummary(
    month, monthLabel(month), list.size, list.count { it.externalOperatorId != null }, list.sumOf { it.price },
    list.sumOf { it.ledger.incasso }, list.sumOf { it.ledger.avere }, list.sumOf { it.ledger.dare },
    list.sumOf { it.externalOperatorCost ?: 0.0 }, list.sumOf { it.margin },
)

private fun Account.accountingMonth(month: String, list: List<Service>): AccountingMonth {
    val sorted = list.sortedBy { it.date + it.time }
    val es = sorted.map(::extService)
    val sum = summary(month, es)
    return AccountingMonth(
        month, sum.label, sum.count, sum.extCount, sum.price, sum.collected, sum.avere, sum.dare, sum.externalOperatorCost, sum.margin,
        sorted.zip(es) { s, e ->
            AccountingService(
                e.id, "external", e.date, e.time, serviceTitle(s),
                e.supplierName ?: e.externalOperatorName ?: "Diretto", e.pax, e.price, e.ledger.incasso, e.ledger.avere,
                e.ledger.dare, e.externalOperatorCost ?: 0.0, e.margin, e.ledger.incassato, e.supplierSettledAt != null,
                e.externalOperatorSettledAt != null,
            )
        },
        es.filter { it.supplierId != null }.groupBy { it.supplierId!! }.map { (id, rows) ->
            AccountingSupplierRow(
                id, rows[0].supplierName.orEmpty(), rows.size, rows.sumOf { it.ledger.avere }, rows.sumOf { it.ledger.dare },
                rows.count { it.supplierSettledAt == null }, rows.sumOf { it.ledger.avere + it.ledger.dare },
            )
        },
        es.filter { it.externalOperatorId != null }.groupBy { it.externalOperatorId!! }.map { (id, rows) ->
            val open = rows.filter { it.externalOperatorSettledAt == null }
            AccountingOperatorRow(
                id, rows[0].externalOperatorName.orEmpty(), rows.size, rows.sumOf { it.externalOperatorCost ?: 0.0 },
                open.size, open.sumOf { it.externalOperatorCost ?: 0.0 },
            )
        },
    )
}

internal fun Routes.extRoutes() {
    get("ext-services") {
        val acc = acc
        val date = query["date"]
        val month = query["month"] ?: today().take(7)
        ExtServicesResponse(
            acc.services.filter { if (date != null) it.date == date else it.date.startsWith(month) }
                .sortedBy { it.date + it.time }.map(acc::extService),
        )
    }

    get("ext-services/{id}") { acc.serviceReply(serviceParam()) }

    post("ext-services") {
        val s = savedService(Service(state.newId("es"), date = "", createdAt = nowIso()), creating = true)
        acc.services += s
        acc.serviceReply(s)
    }

    patch("ext-services/{id}") {
        val old = serviceParam()
        val s = savedService(old, creating = false)
        acc.services[acc.services.indexOf(old)] = s
        acc.serviceReply(s)
    }

    delete("ext-services/{id}") {
        val s = serviceParam()
        acc.services -= s
        acc.vouchers -= s.id
        OkResponse(true)
    }

    post("ext-services/{id}/collect") {
        val s = serviceParam()
        val due = (s.balanceAmount ?: s.price) - (s.collected ?: 0.0)
        val amount = num("amount") ?: due.takeIf { it > 0 } ?: fail(409, "already_collected", "L'incasso è già registrato.")
        if (amount <= 0) invalid("Importo non valido.")
        s.collected = (s.collected ?: 0.0) + amount
        s.collectedAt = nowIso()
        acc.serviceReply(s)
    }

    get("counterparts") {
        val kind = query["kind"]
        CounterpartsResponse(
            acc.counterparts.filter { (kind == null || it.kind == kind) && (query["all"] == "1" || !it.archived) }
                .sortedBy { it.name.lowercase() },
        )
    }

    post("counterparts") {
        val c = savedCounterpart(Counterpart(state.newId("c")), creating = true)
        acc.counterparts += c
        CounterpartResponse(true, c)
    }

    patch("counterparts/{id}") {
        val old = counterpartParam()
        val c = savedCounterpart(old, creating = false)
        acc.counterparts[acc.counterparts.indexOf(old)] = c
        CounterpartResponse(true, c)
    }

    delete("counterparts/{id}") {
        val old = counterpartParam()
        acc.counterparts[acc.counterparts.indexOf(old)] = old.copy(archived = query["restore"] != "1")
        OkResponse(true)
    }

    get("accounting") {
        val acc = acc
        val year = query["year"]?.toIntOrNull() ?: invalid("Anno non valido.")
        val filter = query["filter"] ?: "all"
        val services = acc.services.filter {
            it.date.startsWith("$year-") && (filter == "all" || filter == it.supplierId || filter == it.externalOperatorId)
        }
        val byMonth = services.groupBy { it.date.take(7) }
        val month = query["month"]?.also { if (!it.matches(Regex("$year-(0[1-9]|1[0-2])"))) invalid("Mese non valido.") }
        SkipperAccounting(
            year, filter, acc.counterparts,
            (1..12).map { "$year-%02d".format(it) }.map { m -> summary(m, byMonth[m].orEmpty().map(acc::extService)) },
            month?.let { acc.accountingMonth(it, byMonth[it].orEmpty()) },
        )
    }

    post("accounting/settle") {
        val s = acc.services.firstOrNull { it.id == str("serviceId") } ?: fail(404, "not_found", "Servizio non trovato.")
        when (str("party")) {
            "supplier" -> {
                if (s.supplierId == null) invalid("Il servizio non ha un fornitore.")
                s.supplierSettledAt = s.supplierSettledAt ?: nowIso()
            }
            "operator" -> {
                if (s.externalOperatorId == null) invalid("Il servizio non ha un operatore esterno.")
                s.externalOperatorSettledAt = s.externalOperatorSettledAt ?: nowIso()
            }
            else -> invalid("Indica chi saldare: fornitore o operatore esterno.")
        }
        OkResponse(true)
    }
}
