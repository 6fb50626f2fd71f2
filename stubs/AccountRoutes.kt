/*
 * Backend stand-in for the operator account: onboarding (a new operator that can then sign in),
 * the profile, settings, password and direct-booking switches, the device's push token, and the
 * fleet list with each boat's charter formats and prices.
 */
package it.selvitro.skipper.stubs

import it.selvitro.core.model.OkResponse
import it.selvitro.skipper.data.BoatDetail
import it.selvitro.skipper.data.BoatFormat
import it.selvitro.skipper.data.ChangePasswordBody
import it.selvitro.skipper.data.DirectBookingPatch
import it.selvitro.skipper.data.DirectBookingSettings
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.FleetResponse
import it.selvitro.skipper.data.OnboardPayload
import it.selvitro.skipper.data.OnboardResponse
import it.selvitro.skipper.data.SettingsPatchBody
import it.selvitro.skipper.data.SkipperProfile
import it.selvitro.skipper.data.SkipperProfileUpdate
import it.selvitro.skipper.data.SkipperSettings
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

private fun checkPassword(password: String) {
    if (password.length < 8) invalid("La password deve avere almeno 8 caratteri.")
}

private fun Account.directBookingSettings(): DirectBookingSettings {
    val on = listOf("boat" to "le barche", "tour" to "i tour in barca").filter { directBooking[it.first] == true }
    return DirectBookingSettings(
        JsonObject(directBooking.mapValues { JsonPrimitive(it.value) }),
        if (on.isEmpty()) "Ogni prenotazione aspetta la tua conferma."
        else "I clienti prenotano e pagano subito ${on.joinToString(" e ") { it.second }} nelle date libere.",
        nowIso(),
    )
}

internal fun Routes.accountRoutes() {
    post("/api/boat/onboard", open = true) {
        val p = bodyAs<OnboardPayload>()
        val email = p.account.email.trim()
        if (!EMAIL.matches(email)) invalid("Email non valida.")
        checkPassword(p.account.password)
        if (p.company.businessName.isBlank()) invalid("Scrivi la ragione sociale.")
        if (!p.termsAccepted) invalid("Accetta i termini per continuare.")
        if (state.accounts.any { it.email.equals(email, true) }) fail(409, "email_taken", "Esiste già un account con questa email.")
        val acc = Account(
            state.newId("op"), email, p.account.password,
            SkipperProfile(
                p.company.businessName.trim(), p.account.phone, email,
                vatNumber = p.company.vatNumber, companyCity = p.company.city,
            ),
            boats = p.boats.filter { it.isNotBlank() }
                .map { name -> state.newId("b").let { Boat(it, BoatDetail(it, "draft", name = name.trim())) } }
                .toMutableList(),
        )
        state.accounts += acc
        OnboardResponse(true, acc.id, email)
    }

    post("push-token") {
        val token = str("token")?.takeIf { it.isNotBlank() } ?: invalid("Token mancante.")
        if (token !in acc.pushTokens) acc.pushTokens += token
        OkResponse(true)
    }

    get("profile") { acc.profile }

    patch("profile") {
        val acc = acc
        val u = bodyAs<SkipperProfileUpdate>()
        val email = u.email.trim()
        if (u.businessName.isBlank()) invalid("Scrivi il nome dell'attività.")
        if (!EMAIL.matches(email)) invalid("Email non valida.")
        if (!email.equals(acc.email, true)) {
            if (u.currentPasswordConfirm != acc.password) invalid("Per cambiare email serve la password attuale.")
            if (state.accounts.any { it !== acc && it.email.equals(email, true) }) invalid("Questa email è già usata.")
            acc.email = email
        }
        acc.profile = SkipperProfile(
            u.businessName.trim(), u.phone.trim(), email, u.bio.trim(), u.vatNumber.trim(), u.companyCity.trim(), u.iban.trim(),
        )
        OkResponse(true)
    }

    get("settings") { SkipperSettings(acc.homePort, acc.fuelPricePerLiter, state.port(acc.homePort)?.name) }

    patch("settings") {
        val acc = acc
        val patch = bodyAs<SettingsPatchBody>()
        patch.fuelPricePerLiter?.let { if (it <= 0 || it >= 10) invalid("Prezzo del gasolio non valido.") }
        patch.homePort?.let { acc.homePort = it.trim().ifEmpty { null } }
        patch.fuelPricePerLiter?.let { acc.fuelPricePerLiter = it }
        OkResponse(true)
    }

    put("settings/password") {
        val acc = acc
        val body = bodyAs<ChangePasswordBody>()
        if (body.currentPassword != acc.password) invalid("La password attuale non è corretta.")
        checkPassword(body.newPassword)
        acc.password = body.newPassword
        OkResponse(true)
    }

    get("settings/direct-booking") { acc.directBookingSettings() }

    patch("settings/direct-booking") {
        val acc = acc
        val enabled = bodyAs<DirectBookingPatch>().enabled
        enabled.boat?.let { acc.directBooking["boat"] = it }
        enabled.tour?.let { acc.directBooking["tour"] = it }
        acc.directBookingSettings()
    }

    get("fleet") {
        FleetResponse(acc.boats.map { b ->
            FleetBoat(
                b.id, b.name, b.maxGuests, b.detail.status, url(b.image), b.detail.bookingMode ?: "private",
                b.detail.netPricePerSeat, b.detail.minSeatsPerBooking ?: 1, b.fuelLpnm,
                FORMAT_LABELS.mapNotNull { (format, label) ->
                    val net = b.netPrice(format) ?: return@mapNotNull null
                    val slot = b.charterSlots[format] ?: DEFAULT_SLOTS.getValue(format)
                    // The guest's price: the net plus the platform's 20 %.
                    BoatFormat(format, label, slot.start, slot.end, (net * 1.2).roundToInt().toDouble(), net)
                },
                b.itineraryHint,
            )
        })
    }
}
