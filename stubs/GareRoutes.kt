/*
 * Backend stand-in for the gare (tenders): the open jobs with the operator's boats that can run
 * them (enough seats, not closed that day, the boat's net for the slot), the offers made, an
 * offer (refused above the job's net cap; a net far under the boat's own asks to be confirmed
 * first) and declining a job. Errors are the fault payload of operatorRequest.
 */
package it.selvitro.skipper.stubs

import it.selvitro.core.model.OkResponse
import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import it.selvitro.skipper.data.GaraOfferResponse
import it.selvitro.skipper.data.GareResponse
import it.selvitro.skipper.data.MyGaraOffer
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonPrimitive

/** The boat's charter format that prices a job's slot. */
private val SLOT_FORMATS = mapOf("full_day" to "full", "half_day" to "half", "half_day_am" to "half", "half_day_pm" to "half", "sunset" to "sunset")

/** Under this share of the boat's own net an offer must be confirmed (confirmLowPrice). */
private const val LOW_PRICE_SHARE = 0.6

private fun passed(iso: String?) =
    iso != null && runCatching { OffsetDateTime.parse(iso).toInstant() < Instant.now() }.getOrDefault(false)

private fun Account.openGare(): List<GaraCard> = gare.filter { g ->
    g.date >= today() && !passed(g.responseDeadline) && g.jobId !in gareDeclined && gareOffers.none { it.jobId == g.jobId }
}

private fun Call.candidates(g: GaraCard): List<GaraCandidate> = acc.boats
    .filter { it.maxGuests >= g.pax && !acc.isClosed(it.id, g.date) }
    .map { GaraCandidate(it.id, it.name, url(it.image), it.netPrice(SLOT_FORMATS[g.slot])) }

private fun Call.openGara(): GaraCard =
    acc.openGare().firstOrNull { it.jobId == param("jobId") } ?: fail(404, "closed")

internal fun Routes.gareRoutes() {
    get("gare") {
        val acc = acc
        GareResponse(acc.openGare().map { it.copy(candidates = candidates(it)) }, acc.gareOffers.reversed(), nowIso())
    }

    post("gare/{jobId}/offer") {
        val g = openGara()
        val boat = candidates(g).firstOrNull { it.inventoryId == str("inventoryId") } ?: fail(422, "not_eligible")
        val net = num("net") ?: boat.listNet ?: fail(422, "unpriced")
        if (net <= 0) fail(422, "invalid_params")
        g.maxNet?.let { if (net > it) fail(422, "above_max", null, "maxNet" to JsonPrimitive(it)) }
        val minNet = boat.listNet?.let { Math.round(it * LOW_PRICE_SHARE).toDouble() }
        if (minNet != null && net < minNet && bool("confirmLowPrice") != true) {
            fail(409, "low_price", null, "minNet" to JsonPrimitive(minNet))
        }
        val offer = MyGaraOffer(
            g.jobId, state.newId("of"), boat.inventoryId, net, "pending",
            summary = listOfNotNull(boat.name, dayIt(g.date), g.placeName).joinToString(" · "), origin = g.origin, maxNet = g.maxNet,
        )
        acc.gareOffers += offer
        GaraOfferResponse(true, offer.offerId)
    }

    post("gare/{jobId}/decline") {
        acc.gareDeclined += openGara().jobId
        OkResponse(true)
    }
}
