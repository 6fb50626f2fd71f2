/*
 * Holds the boat form as raw text and flags, checks it with validate() and turns it into a
 * BoatInputBody with toInput(). Call validate() first, because toInput() never fails: it falls
 * back to one guest when maxGuests does not parse, a form validate() would reject. Text fields are
 * trimmed and sent as null when empty. Numbers go through parseIntInput or parseDecimalInput, and
 * list rows with no content are dropped.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatInputBody

/** Stato dei campi del modulo barca, convertito in BoatInputBody da toInput(). */
data class BoatForm(
    val name: String = "",
    val maxGuests: String = "",
    val category: String? = null,
    val model: String = "",
    val year: String = "",
    val lengthM: String = "",
    val cabins: String = "",
    val bathrooms: String = "",
    val speedKnots: String = "",
    val fuelIncluded: Boolean = true,
    val weatherRefund: Boolean = true,
    val departurePort: String = "",
    val locationSlug: String? = null,
    val description: String = "",
    /** URL delle immagini della barca. */
    val images: List<String> = emptyList(),
    /** Calendario esterno da leggere via iCal. */
    val icalUrl: String = "",
    /** Prezzi netti per giornata intera, mezza giornata e tramonto. */
    val netFullDay: String = "",
    val netHalfDay: String = "",
    val netSunset: String = "",
    /** Numero di registrazione (documento nave). */
    val registrationNumber: String = "",
    /** Capienza certificata (documento nave). */
    val maxPaxCertified: String = "",
    /** Assicurazione: polizza + scadenza. */
    val insurancePolicyNumber: String = "",
    val insuranceExpiry: String? = null,
    /** Cancellazione: ore libere + penale + deposito cauzionale. */
    val cancellationFreeHours: String = "",
    val cancellationFeePercent: String = "",
    val securityDeposit: String = "",
    /** Voci incluse, una per elemento. */
    val includedItems: List<String> = emptyList(),
    /** Rotte configurabili. */
    val routes: List<RouteForm> = emptyList(),
    /** Modalità di prenotazione; predefinita "private". */
    val bookingMode: String = "private",
    /** Prezzo netto a posto e minimo di posti per prenotazione. */
    val netPricePerSeat: String = "",
    val minSeatsPerBooking: String = "",
) {
    /** Restituisce il primo errore da mostrare (nome vuoto o posti mancanti), oppure null. */
    fun validate(): String? {
        // isBlank() also rejects a name of only spaces, which matches the trim() in toInput(), so
        // the name sent is never empty.
        if (name.isBlank()) return "Il nome della barca serve sempre."
        // When parseIntInput returns null, the elvis turns it into 0, so an empty or unparseable
        // value fails just like "0". For example, "" gives null, then 0, which is below 1 and
        // returns the message, while "4" passes.
        if ((parseIntInput(maxGuests) ?: 0) < 1) return "Indica quanti posti ha la barca."
        // Only the name and seat count are checked, so other numeric fields that do not parse
        // reach toInput() and are sent as whatever the parse helpers return.
        return null
    }

    /**
     * The location slug is sent as locationSlug, and insuranceExpiry stays null when it is null or
     * blank. Included items are trimmed before filtering, so a row of "  " is dropped. Routes are
     * filtered before toDto(), so rows with a blank destination are never converted.
     */
    fun toInput(): BoatInputBody = BoatInputBody(
        name = name.trim(),
        maxGuests = parseIntInput(maxGuests) ?: 1,
        category = category,
        model = model.trim().ifEmpty { null },
        year = parseIntInput(year),
        lengthM = parseDecimalInput(lengthM),
        cabins = parseIntInput(cabins),
        bathrooms = parseIntInput(bathrooms),
        speedKnots = parseIntInput(speedKnots),
        fuelIncluded = fuelIncluded,
        weatherRefund = weatherRefund,
        departurePort = departurePort.trim().ifEmpty { null },
        locationSlug = locationSlug,
        description = description.trim().ifEmpty { null },
        images = images,
        icalUrl = icalUrl.trim().ifEmpty { null },
        netPriceFullDay = parseDecimalInput(netFullDay),
        netPriceHalfDay = parseDecimalInput(netHalfDay),
        netPriceSunset = parseDecimalInput(netSunset),
        // Documenti nave: vuoto = null.
        registrationNumber = registrationNumber.trim().ifEmpty { null },
        maxPaxCertified = parseIntInput(maxPaxCertified),
        insurancePolicyNumber = insurancePolicyNumber.trim().ifEmpty { null },
        insuranceExpiry = insuranceExpiry?.ifBlank { null },
        // Cancellazione: vuoto = null.
        cancellationFreeHours = parseIntInput(cancellationFreeHours),
        cancellationFeePercent = parseIntInput(cancellationFeePercent),
        securityDeposit = parseDecimalInput(securityDeposit),
        // Voci incluse: righe vuote scartate.
        includedItems = includedItems.map { it.trim() }.filter { it.isNotEmpty() },
        // Rotte: le righe senza destinazione vengono scartate.
        routes = routes.filter { it.destination.isNotBlank() }.map { it.toDto() },
        bookingMode = bookingMode,
        netPricePerSeat = parseDecimalInput(netPricePerSeat),
        minSeatsPerBooking = parseIntInput(minSeatsPerBooking),
    )
}
