/*
 * Backend stand-in for the charter link that the operator receives for each open request, opened
 * without signing in by the request's id and token: the request's summary, and confirming or
 * declining it as the planning does. No mail can be sent here, so the stand-in's main prints each
 * pending request's link in the form the app takes on its command line.
 */
package it.selvitro.skipper.stubs

import it.selvitro.skipper.push.CharterConfirmInfo
import it.selvitro.skipper.push.CharterConfirmResult
import kotlinx.serialization.json.JsonPrimitive

/** A fault whose payload also carries `detail`, the text the app's charter link screen shows. */
private fun linkFault(status: Int, error: String, message: String?): Nothing =
    fail(status, error, message, "detail" to JsonPrimitive(message))

/** The request and its operator; 404 for an unknown id, 403 for a wrong token. */
private fun Call.linked(id: String?, token: String?): Pair<Account, Booking> {
    val (acc, b) = state.accounts.firstNotNullOfOrNull { a -> a.bookings.firstOrNull { it.id == id && it.kind == "charter" }?.let { a to it } }
        ?: linkFault(404, "not_found", "Richiesta non trovata.")
    if (b.token == null || b.token != token) linkFault(403, "invalid_link", "Link non valido.")
    return acc to b
}

/** Prints each pending request's charter link (the stand-in's main only). */
fun printCharterLinks(state: State) = state.accounts.forEach { acc ->
    acc.bookings.filter { it.kind == "charter" && it.status == "pending" && it.token != null }.forEach {
        println("Richiesta ${it.refCode} (${it.guestName}, ${it.date}): skipper://charter?id=${it.id}&token=${it.token}")
    }
}

internal fun Routes.charterLinkRoutes() {
    get("charters", open = true) {
        val (acc, b) = linked(query["id"], query["token"])
        val boat = acc.boat(b.boatId)
        CharterConfirmInfo(
            b.id, b.refCode, boat?.name, b.pickup ?: boat?.detail?.departurePort, b.date, b.guests, b.priceTotal, acc.netOf(b),
            b.message, b.status, b.status,
        )
    }

    patch("charters", open = true) {
        val (acc, b) = linked(str("id"), str("token"))
        val confirm = when (str("action")) {
            "confirm" -> true
            "decline" -> false
            else -> linkFault(422, "invalid", "Azione non valida.")
        }
        if (b.status != "pending") return@patch CharterConfirmResult("already_handled")
        try { acc.decide(b, confirm, null) } catch (f: Fault) { linkFault(f.status, f.error, f.message) }
        CharterConfirmResult(if (confirm) "confirmed" else "declined")
    }
}
