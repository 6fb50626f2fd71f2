/*
 * Backend stand-in for the clients and their vouchers: the address book (list, create, update),
 * a client's sheet found by phone or email (stats, next service and history computed from the
 * services and bookings with that contact, last contacts), the contact log, and each service's
 * voucher (read, edit as a new version against the base version, send by email or WhatsApp) with
 * its PDF, a real one-page PDF written here from the voucher's fields. Errors are the fault
 * payload of operatorRequest.
 */
package it.selvitro.skipper.stubs

import it.selvitro.core.model.OkResponse
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.ClientServiceItem
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientUpsertBody
import it.selvitro.skipper.data.ClientsResponse
import it.selvitro.skipper.data.ContactLogBody
import it.selvitro.skipper.data.ContactLogResponse
import it.selvitro.skipper.data.OkIdResponse
import it.selvitro.skipper.data.OperatorVoucherFields
import it.selvitro.skipper.data.VoucherSendBody
import it.selvitro.skipper.data.VoucherSendResponse
import it.selvitro.skipper.data.VoucherState
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/** One contact with a client; [text] is the WhatsApp message sent, when known. */
@Serializable
class ContactEntry(
    val phone: String? = null,
    val email: String? = null,
    val channel: String,
    val at: String,
    val serviceId: String? = null,
    val text: String? = null,
)

/**
 * A service's voucher: [edits] over the fields the service gives, one version per saved edit
 * (the first is the voucher as made), the sends, and the secret [key] of its PDF link.
 */
@Serializable
class Voucher(
    val key: String,
    var edits: JsonObject = JsonObject(emptyMap()),
    val versions: MutableList<VoucherState.Version> = mutableListOf(),
    val sends: MutableList<VoucherState.Send> = mutableListOf(),
) {
    val version: Int get() = versions.last().version
}

private val MAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
private val LOCALES = setOf("it", "en", "de", "fr", "es")
private val EDITABLE = listOf("time", "pickup", "dropoff", "itinerary", "pax", "crewName", "noteToClient", "locale")
private val LOCKED = mapOf("date" to "La data si cambia dall'uscita.")

private fun digits(phone: String?) = phone?.filter(Char::isDigit)?.takeIf { it.length >= 8 }?.takeLast(9)

private fun Call.clientInput(): ClientUpsertBody {
    val b = bodyAs<ClientUpsertBody>()
    if (b.name.isBlank()) invalid("Scrivi il nome del cliente.")
    if (!b.email.isNullOrBlank() && !MAIL.matches(b.email!!.trim())) fail(422, "email non valida")
    if (b.locale != null && b.locale !in LOCALES) invalid("Lingua non valida.")
    return b
}

private fun row(id: String, b: ClientUpsertBody) = ClientRow(
    id, b.name.trim(), b.phone?.trim()?.ifEmpty { null }, b.email?.trim()?.ifEmpty { null }, b.notes?.trim()?.ifEmpty { null },
    b.photoUrl, b.archived, b.locale,
)

private fun Call.voucherService(): Service =
    acc.services.firstOrNull { it.id == param("id") } ?: fail(404, "not_found", "Servizio non trovato fra i tuoi.")

/** The voucher's fields as the service gives them. */
private fun baseline(s: Service) =
    OperatorVoucherFields(s.date, s.time, s.routeFrom, s.routeTo, s.itinerary, s.pax ?: 0, locale = s.guestLocale ?: "it")

private fun fields(s: Service, edits: JsonObject): OperatorVoucherFields = J.decodeFromJsonElement(
    OperatorVoucherFields.serializer(),
    JsonObject(J.encodeToJsonElement(OperatorVoucherFields.serializer(), baseline(s)).jsonObject + edits),
)

private fun Account.voucher(s: Service): Voucher =
    vouchers.getOrPut(s.id) { Voucher(UUID.randomUUID().toString(), versions = mutableListOf(VoucherState.Version(1, nowIso()))) }

private fun Call.pdfUrl(v: Voucher) = url("voucher-pdf/${v.key}/${v.version}.pdf")!!

private fun Call.voucherState(s: Service): VoucherState {
    val v = acc.voucher(s)
    val due = ((s.balanceAmount ?: 0.0) - (s.collected ?: 0.0)).coerceAtLeast(0.0)
    val total = s.clientPrice ?: s.price
    return VoucherState(
        VoucherState.Voucher(
            v.key, v.version, "skipper", "operator", s.id, serviceTitle(s), EDITABLE, LOCKED, fields(s, v.edits), baseline(s),
            client = VoucherState.Client(s.guestName, s.guestPhone, s.guestEmail),
            amounts = VoucherState.Amounts(s.balanceAmount != null, total, total - due, due),
        ),
        v.sends.reversed(), v.versions.reversed(), pdfUrl(v),
    )
}

/** The WhatsApp message that carries the voucher, in Italian or else in English. */
private fun Account.voucherText(s: Service, f: OperatorVoucherFields, pdf: String): String {
    val it = f.locale == "it"
    val guest = s.guestName?.substringBefore(' ') ?: if (it) "cliente" else "there"
    val at = listOfNotNull(if (it) dayIt(f.date) else f.date, f.time?.let { t -> (if (it) "alle " else "at ") + t }, f.pickup).joinToString(", ")
    return if (it) "Ciao $guest, ecco il voucher della tua uscita con ${profile.businessName}: ${serviceTitle(s)}, $at. $pdf"
    else "Hi $guest, here is the voucher for your trip with ${profile.businessName}: ${serviceTitle(s)}, $at. $pdf"
}

/** A one-page PDF (Helvetica, WinAnsi) of [lines] from the top; the first is the title. */
fun pdf(lines: List<String>): ByteArray {
    val text = lines.flatMap { it.chunked(85).ifEmpty { listOf("") } }.mapIndexed { i, line ->
        val escaped = line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        if (i == 0) "BT /F1 18 Tf 50 790 Td ($escaped) Tj ET" else "BT /F1 11 Tf 50 ${770 - 18 * i} Td ($escaped) Tj ET"
    }.joinToString("\n").toByteArray(charset("windows-1252"))
    val out = ByteArrayOutputStream()
    fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    val offsets = mutableListOf<Int>()
    write("%PDF-1.4\n")
    listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    ).forEachIndexed { i, obj -> offsets += out.size(); write("${i + 1} 0 obj\n$obj\nendobj\n") }
    offsets += out.size()
    write("5 0 obj\n<< /Length ${text.size} >>\nstream\n")
    out.write(text)
    write("\nendstream\nendobj\n")
    val xref = out.size()
    write("xref\n0 6\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) })
    write("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}

private fun Account.voucherPdf(s: Service, v: Voucher): ByteArray {
    val f = fields(s, v.edits)
    val due = ((s.balanceAmount ?: 0.0) - (s.collected ?: 0.0)).coerceAtLeast(0.0)
    return pdf(listOfNotNull(
        "Voucher · ${profile.businessName}",
        "${serviceTitle(s)} · rif. ${s.id} · versione ${v.version}",
        "",
        "Cliente: ${s.guestName ?: "-"}",
        "Data: ${dayIt(f.date)}" + (f.time?.let { " · ore $it" } ?: ""),
        f.pickup?.let { "Imbarco: $it" },
        f.dropoff?.let { "Rientro: $it" },
        f.itinerary?.let { "Itinerario: $it" },
        "Passeggeri: ${f.pax}",
        f.crewName?.let { "Skipper: $it" },
        f.noteToClient?.let { "Note: $it" },
        "Da saldare a bordo: € %.2f".format(Locale.ITALIAN, due).takeIf { due > 0 },
        "",
        listOf(profile.phone, profile.email).filter { it.isNotBlank() }.joinToString(" · "),
    ))
}

internal fun Routes.clientRoutes() {
    get("clients") {
        ClientsResponse(acc.clients.filter { query["all"] == "1" || !it.archived }.sortedBy { it.name.lowercase() })
    }

    post("clients") {
        val c = row(state.newId("cl"), clientInput())
        acc.clients += c
        OkIdResponse(true, c.id)
    }

    patch("clients/{id}") {
        val i = acc.clients.indexOfFirst { it.id == param("id") }.takeIf { it >= 0 } ?: fail(404, "not_found", "Cliente non trovato fra i tuoi.")
        acc.clients[i] = row(param("id"), clientInput())
        OkResponse(true)
    }

    get("clients/by-contact") {
        val acc = acc
        val phone = digits(query["phone"])
        val email = query["email"]?.trim()?.lowercase()?.takeIf { "@" in it }
        if (phone == null && email == null) invalid("Indica un telefono o un'email.")
        fun same(p: String?, e: String?) = (phone != null && digits(p) == phone) || (email != null && e?.trim()?.lowercase() == email)
        val rubrica = acc.clients.firstOrNull { same(it.phone, it.email) }
        val services = acc.services.filter { same(it.guestPhone, it.guestEmail) }
        val bookings = acc.bookings.filter { same(it.guestPhone, it.guestEmail) }
        val today = today()
        val items = services.map { s ->
            val v = acc.vouchers[s.id]
            val sent = v?.sends?.lastOrNull()
            ClientServiceItem(
                s.id, "ext_services", "own", null, s.date, s.time, serviceTitle(s), if (s.date < today) "done" else "upcoming",
                netAmount = s.price, voucher = v?.let { ClientServiceItem.Voucher(it.version, sent?.sentAt, sent?.channel, sent?.openedAt) },
            )
        } + bookings.map { b ->
            val m = acc.bookingModel(b)
            val status = if (b.status !in LIVE) "cancelled" else if (b.date < today) "done" else "upcoming"
            ClientServiceItem(b.id, "bookings", "bk", b.refCode, b.date, m.service?.time, m.service?.title ?: "Uscita", status, netAmount = acc.netOf(b))
        }
        val live = items.filter { it.status != "cancelled" }
        val next = live.filter { it.status == "upcoming" }.minByOrNull { it.date + it.time }
        val name = rubrica?.name ?: (services.map { it.guestName } + bookings.map { it.guestName }).firstNotNullOfOrNull { it }
            ?: fail(404, "not_found", "Nessun cliente con questi contatti.")
        val log = acc.contactLog.filter { same(it.phone, it.email) }
        fun lastAt(channel: String) = log.lastOrNull { it.channel == channel }?.at
        val knownPhone = rubrica?.phone ?: services.firstNotNullOfOrNull { it.guestPhone } ?: bookings.firstNotNullOfOrNull { it.guestPhone }
        ClientSheet(
            ClientSheet.Client(
                name, knownPhone ?: query["phone"], rubrica?.email ?: services.firstNotNullOfOrNull { it.guestEmail } ?: email,
                rubrica?.locale ?: services.firstNotNullOfOrNull { it.guestLocale } ?: bookings.firstNotNullOfOrNull { it.guestLocale } ?: "it",
                rubrica?.notes, rubrica != null, rubrica?.id, phone?.let { "phone:$it" } ?: "email:$email",
            ),
            ClientSheet.Stats(live.size, live.sumOf { it.netAmount }, items.size - live.size),
            next, items.filter { it !== next }.sortedByDescending { it.date + it.time },
            ClientSheet.LastContact(lastAt("whatsapp"), lastAt("call"), lastAt("email")),
            log.lastOrNull { it.text != null }?.text.orEmpty(), waUrl(knownPhone ?: query["phone"]),
        )
    }

    post("contact-log") {
        val b = bodyAs<ContactLogBody>()
        if (b.channel !in setOf("whatsapp", "call", "email")) invalid("Canale non valido.")
        if (b.phone.isNullOrBlank() && b.email.isNullOrBlank()) invalid("Indica un telefono o un'email.")
        val at = nowIso()
        acc.contactLog += ContactEntry(b.phone, b.email, b.channel, at, b.serviceId)
        ContactLogResponse(true, at)
    }

    get("services/{id}/voucher") { voucherState(voucherService()) }

    patch("services/{id}/voucher") {
        val acc = acc
        val s = voucherService()
        val v = acc.voucher(s)
        val base = (body["baseVersion"] as? JsonPrimitive)?.intOrNull ?: invalid("Versione del voucher mancante.")
        if (base != v.version) fail(409, "versione_superata", "Il voucher è stato modificato nel frattempo.")
        val changes = body["fields"] as? JsonObject ?: invalid("Dati non validi.")
        changes.keys.firstOrNull { it !in EDITABLE }?.let { fail(423, "campo_bloccato", LOCKED[it] ?: "Il campo $it non si cambia dal voucher.") }
        val edits = JsonObject(v.edits + changes)
        val f = try { fields(s, edits) } catch (e: SerializationException) { invalid("Dati non validi.") } catch (e: IllegalArgumentException) { invalid("Dati non validi.") }
        if (f.pax < 1) invalid("Indica almeno un passeggero.")
        if (f.time != null && !HM.matches(f.time!!)) invalid("Orario non valido (HH:MM).")
        if (f.locale !in LOCALES) invalid("Lingua non valida.")
        val before = fields(s, v.edits)
        val changed = OperatorVoucherFields.KEYS.filter { !f.same(it, before) }
        if (changed.isNotEmpty()) {
            v.edits = edits
            v.versions += VoucherState.Version(v.version + 1, nowIso(), changed)
        }
        voucherState(s)
    }

    post("services/{id}/voucher/send") {
        val acc = acc
        val s = voucherService()
        val v = acc.voucher(s)
        val b = bodyAs<VoucherSendBody>()
        if (b.channels.isEmpty() || b.channels.any { it !in setOf("email", "whatsapp") }) invalid("Scegli come inviare il voucher.")
        if (acc.profile.businessName.isBlank()) fail(503, "operator_profile_missing")
        val to = b.email?.trim()?.ifEmpty { null } ?: s.guestEmail
        if ("email" in b.channels) {
            if (to == null) fail(422, "email_missing", "Manca l'email del cliente.", "emailMissing" to JsonPrimitive(true))
            if (!MAIL.matches(to)) fail(422, "email non valida")
        }
        val pdf = pdfUrl(v)
        val at = nowIso()
        val email = if ("email" in b.channels) {
            s.guestEmail = to
            v.sends += VoucherState.Send(v.version, "email", to, at)
            acc.contactLog += ContactEntry(s.guestPhone, to, "email", at, s.id)
            VoucherSendResponse.Email(true, to!!)
        } else null
        val whatsapp = if ("whatsapp" in b.channels) {
            val text = acc.voucherText(s, fields(s, v.edits), pdf)
            v.sends += VoucherState.Send(v.version, "whatsapp", s.guestName ?: s.guestPhone, at)
            acc.contactLog += ContactEntry(s.guestPhone, s.guestEmail, "whatsapp", at, s.id, text)
            val wa = waUrl(s.guestPhone)?.let { "$it?text=" + URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20") }
            VoucherSendResponse.WhatsApp(text, pdf, wa)
        } else null
        VoucherSendResponse(v.version, pdf, email, whatsapp)
    }

    get("/voucher-pdf/{key}/{file}", open = true) {
        state.accounts.firstNotNullOfOrNull { acc ->
            acc.vouchers.entries.firstOrNull { it.value.key == param("key") }?.let { (id, v) ->
                acc.services.firstOrNull { it.id == id }?.let { Raw("application/pdf", acc.voucherPdf(it, v)) }
            }
        } ?: fail(404, "not_found", "Voucher non trovato.")
    }
}
