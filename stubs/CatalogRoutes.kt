/*
 * Backend stand-in for the catalogue: tour products (list, the empty new one with the operator's
 * boats, detail, create, save, publish when ready), a boat's record (create, detail with what it
 * still lacks to go online, save or submit, patch of sale mode, consumption, slot windows and
 * photos, publish), photo uploads kept in memory and served at /media, a boat's listino of net
 * prices, and the proposals of new departure points and destinations.
 */
package it.selvitro.skipper.stubs

import it.selvitro.core.model.OkResponse
import it.selvitro.skipper.data.BoatDetail
import it.selvitro.skipper.data.BoatDetailResponse
import it.selvitro.skipper.data.BoatInputBody
import it.selvitro.skipper.data.BoatProductBoat
import it.selvitro.skipper.data.BoatProductDetail
import it.selvitro.skipper.data.BoatProductDetailResponse
import it.selvitro.skipper.data.BoatProductInputBody
import it.selvitro.skipper.data.BoatProductPrice
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.BoatProductSaveResponse
import it.selvitro.skipper.data.BoatProductsResponse
import it.selvitro.skipper.data.BoatSaveResponse
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.data.FleetPatchBody
import it.selvitro.skipper.data.ListinoPutBody
import it.selvitro.skipper.data.ListinoResponse
import it.selvitro.skipper.data.ListinoSaveResponse
import it.selvitro.skipper.data.MediaUploadResponse
import it.selvitro.skipper.data.ProposeResponse
import it.selvitro.skipper.data.PublishBody
import it.selvitro.skipper.data.PublishReadiness
import it.selvitro.skipper.data.PublishResponse
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A listino cell's destinationId and net are required even when null: they are written out. */
private val LISTINO_JSON = Json(J) { explicitNulls = true }

private fun Call.boatParam(): Boat = acc.boat(param("id")) ?: fail(404, "not_found", "Barca non trovata.")

private fun Call.productParam(): Product = acc.product(param("id")) ?: fail(404, "not_found", "Servizio non trovato.")

private fun slug(name: String) = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

/** 422 not_ready with what is still missing (SkipperApiException.NotReady). */
private fun notReady(missing: List<String>): Nothing =
    fail(422, "not_ready", "Per pubblicare manca: ${missing.joinToString(", ")}.", "missing" to JsonArray(missing.map(::JsonPrimitive)))

/** What a boat still lacks to go online. */
private fun BoatDetail.missing(): List<String> = listOfNotNull(
    "nome".takeIf { name.isNullOrBlank() },
    "posti a bordo".takeIf { (maxGuests ?: 0) < 1 },
    "almeno una foto".takeIf { images.isNullOrEmpty() },
    "porto di partenza".takeIf { departurePort.isNullOrBlank() },
    "descrizione".takeIf { description.isNullOrBlank() },
    "un prezzo netto".takeIf { listOf(netPriceFullDay, netPriceHalfDay, netPriceSunset, netPricePerSeat).all { it == null } },
    "numero di registro".takeIf { registrationNumber.isNullOrBlank() },
    "assicurazione in corso".takeIf { insurancePolicyNumber.isNullOrBlank() || insuranceExpiry.orEmpty() < today() },
)

/** What a tour product still lacks to go online. */
private fun Account.missing(p: Product): List<String> = listOfNotNull(
    "nome".takeIf { p.detail.name.isNullOrBlank() },
    "destinazione".takeIf { p.detail.destination.isNullOrBlank() },
    "almeno una riga di listino".takeIf { p.prices.isEmpty() },
    "un netto su ogni riga".takeIf { p.prices.any { it.netPrice == null } },
    "una barca già online".takeIf { p.prices.none { boat(it.boatId)?.detail?.status == "published" } },
)

/** The body of a boat save as its new record (the body's keys are BoatDetail's), photos stored relative. */
private fun Call.boatInput(id: String, status: String?, slug: String?): BoatDetail {
    val input = bodyAs<BoatInputBody>()
    if (input.name.isBlank()) invalid("Scrivi il nome della barca.")
    if (input.maxGuests < 1) invalid("Indica quanti ospiti porta la barca.")
    val d = J.decodeFromJsonElement(BoatDetail.serializer(), JsonObject(body - "submit"))
    val detail = d.copy(id = id, status = status, slug = slug, name = input.name.trim(), images = d.images?.map { it.removePrefix("$base/") })
    if (bool("submit") == true) detail.missing().takeIf { it.isNotEmpty() }?.let(::notReady)
    return if (bool("submit") == true) detail.copy(status = "published") else detail
}

/** The body of a product save written into [p]: published when submitted and ready, else a draft. */
private fun Call.productInput(p: Product): BoatProductSaveResponse {
    val acc = acc
    val input = bodyAs<BoatProductInputBody>()
    if (input.name.isBlank()) invalid("Scrivi il nome del servizio.")
    input.prices.forEach {
        if (acc.boat(it.boatId) == null) invalid("Barca sconosciuta nel listino.")
        if ((it.netPrice ?: 0.0) < 0 || (it.distanceNm ?: 0.0) < 0) invalid("Prezzo non valido.")
    }
    p.prices = input.prices.map { BoatProductPrice(it.boatId, it.departurePoint, it.netPrice, it.distanceNm, it.duration) }
    p.detail = BoatProductDetail(
        p.id, input.name.trim(), input.destination, input.serviceType, input.departurePoint, input.description,
        input.itinerary, input.dayPlan, "draft",
    )
    if (input.submit && acc.missing(p).isEmpty()) p.detail = p.detail.copy(status = "published")
    return BoatProductSaveResponse(true, p.id, p.detail.status)
}

internal fun Routes.catalogRoutes() {
    get("products") {
        BoatProductsResponse(acc.products.map { BoatProductRow(it.id, it.detail.name, it.detail.destination, it.detail.status, it.prices.size) })
    }

    get("products/{id}") {
        val p = if (param("id") == "new") null else productParam()
        BoatProductDetailResponse(p?.detail, p?.prices.orEmpty(), acc.boats.map { BoatProductBoat(it.id, it.name) })
    }

    post("products") {
        val p = Product(state.newId("p"), BoatProductDetail())
        productInput(p).also { acc.products += p }
    }

    patch("products/{id}") { productInput(productParam()) }

    post("products/{id}/publish") {
        val p = productParam()
        val publish = bodyAs<PublishBody>().publish
        if (publish) acc.missing(p).takeIf { it.isNotEmpty() }?.let(::notReady)
        p.detail = p.detail.copy(status = if (publish) "published" else "draft")
        OkResponse(true)
    }

    post("fleet") {
        val id = state.newId("b")
        val detail = boatInput(id, "draft", slug(str("name").orEmpty()))
        acc.boats += Boat(id, detail)
        BoatSaveResponse(true, id, detail.status)
    }

    get("fleet/{id}") {
        val d = boatParam().detail
        val missing = d.missing()
        BoatDetailResponse(d.copy(images = d.images?.mapNotNull(::url)), PublishReadiness(missing.isEmpty(), missing))
    }

    put("fleet/{id}") {
        val boat = boatParam()
        boat.detail = boatInput(boat.id, boat.detail.status, boat.detail.slug)
        BoatSaveResponse(true, boat.id, boat.detail.status)
    }

    patch("fleet/{id}") {
        val boat = boatParam()
        val p = bodyAs<FleetPatchBody>()
        if (p.bookingMode != null && p.bookingMode !in setOf("private", "shared", "hybrid")) invalid("Modalità di vendita non valida.")
        if ((p.fuelLpnm ?: 1.0) <= 0) invalid("Consumo non valido.")
        p.charterSlots?.forEach { (format, w) ->
            if (format !in FORMAT_LABELS || !HM.matches(w.start) || !HM.matches(w.end) || w.start >= w.end) {
                invalid("Orari non validi per ${FORMAT_LABELS[format] ?: format}.")
            }
        }
        p.bookingMode?.let { boat.detail = boat.detail.copy(bookingMode = it) }
        p.fuelLpnm?.let { boat.fuelLpnm = it }
        p.charterSlots?.let { boat.charterSlots.putAll(it) }
        p.images?.let { images -> boat.detail = boat.detail.copy(images = images.map { it.removePrefix("$base/") }) }
        OkResponse(true)
    }

    post("fleet/{id}/publish") {
        val boat = boatParam()
        val publish = bodyAs<PublishBody>().publish
        if (publish) boat.detail.missing().takeIf { it.isNotEmpty() }?.let(::notReady)
        boat.detail = boat.detail.copy(status = if (publish) "published" else "draft")
        val unpriced = publish && boat.listino.none { it.active && (it.net ?: 0.0) > 0 }
        PublishResponse(true, boat.detail.status, publish, "È online, ma il listino non ha ancora prezzi in vendita.".takeIf { unpriced })
    }

    post("media") {
        val bytes = runCatching { Base64.getMimeDecoder().decode(str("imageBase64").orEmpty().substringAfter("base64,")) }
            .getOrNull() ?: byteArrayOf()
        val ext = when {
            bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "png"
            bytes.size > 8 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpg"
            else -> invalid("Immagine non valida: carica una foto JPEG o PNG.")
        }
        val name = "${state.newId("img")}.$ext"
        state.media[name] = bytes
        MediaUploadResponse(true, url("media/$name"))
    }

    get("fleet/{id}/listino") {
        val boat = boatParam()
        LISTINO_JSON.encodeToJsonElement(
            ListinoResponse.serializer(),
            ListinoResponse(
                state.catalog.departures + acc.proposals.departures, state.catalog.destinations + acc.proposals.destinations,
                boat.listino,
            ),
        )
    }

    put("fleet/{id}/listino") {
        val acc = acc
        val boat = boatParam()
        val input = bodyAs<ListinoPutBody>()
        val departures = (state.catalog.departures + acc.proposals.departures).map { it.id }
        val destinations = (state.catalog.destinations + acc.proposals.destinations).map { it.id }
        input.cells.forEach {
            if (it.departureId !in departures || (it.destinationId != null && it.destinationId !in destinations)) invalid("Imbarco o destinazione sconosciuti.")
            if (it.durationKey !in input.durations) invalid("Durata sconosciuta: ${it.durationKey}.")
            if ((it.net ?: 0.0) < 0) invalid("Prezzo netto non valido.")
        }
        boat.listino = (boat.listino.filter { it.durationKey !in input.durations } + input.cells).toMutableList()
        ListinoSaveResponse(true, boat.listino.count { it.active && (it.net ?: 0.0) > 0 })
    }

    post("catalog-proposals") {
        val acc = acc
        val name = str("name")?.trim().orEmpty().ifEmpty { invalid("Scrivi il nome.") }
        val (shared, mine) = when (str("kind")) {
            "departure" -> state.catalog.departures to acc.proposals.departures
            "destination" -> state.catalog.destinations to acc.proposals.destinations
            else -> invalid("Tipo di proposta non valido.")
        }
        str("fromDepartureId")?.let { from ->
            if ((state.catalog.departures + acc.proposals.departures).none { it.id == from }) invalid("Imbarco sconosciuto.")
        }
        (shared + mine).firstOrNull { it.name.equals(name, true) || it.slug == slug(name) }
            ?.let { return@post ProposeResponse(it.id, it.status, existing = true) }
        val item = CatalogItem(state.newId(if (mine === acc.proposals.departures) "cd" else "ct"), slug(name), name, "pending", mine = true)
        mine += item
        ProposeResponse(item.id, item.status, existing = false)
    }
}
