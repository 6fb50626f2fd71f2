/*
 * Converts between the boat editing form and backend data, and maps location slugs, category ids
 * and publication status to Italian labels. A BoatForm and its route rows are rebuilt from a
 * BoatDetail, and route rows are turned back into DTOs. Charter slot rows are built from backend
 * formats and validated by parsing their times to minutes since midnight. Slot rows are then
 * reduced to a format-to-window map, which serves both as the patch and as the basis for detecting
 * changes against the original rows. The integer helpers are paired, so a null value shows as an
 * empty field and an empty, non-numeric or negative field reads back as null.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatDetail
import it.selvitro.skipper.data.BoatFormat
import it.selvitro.skipper.data.BoatRouteDto
import it.selvitro.skipper.data.CharterSlotWindow

/** Località barca: slug backend → etichetta. */
val BOAT_LOCATIONS: List<Pair<String, String>> = listOf(
    "sorrento" to "Sorrento",
    "capri" to "Capri",
    "positano" to "Positano",
    "amalfi" to "Amalfi",
    "napoli" to "Napoli",
    "ischia" to "Ischia",
    "castellammare" to "Castellammare",
)

/** Categorie imbarcazione: id backend → etichetta. */
val BOAT_CATEGORIES: List<Pair<String, String>> = listOf(
    "sailboat" to "Barca a vela",
    "motorboat" to "Gozzo / motoscafo",
    "rib" to "Gommone",
    "yacht" to "Yacht",
    "catamaran" to "Catamarano",
    "tour" to "Tour & escursioni",
)

/** Orario scritto come `H:mm` o `HH:mm`. */
private val HHMM = Regex("^\\d{1,2}:\\d{2}$")

// Etichetta località dallo slug backend (es. "capri" → "Capri").
fun boatLocationLabel(slug: String?): String? = BOAT_LOCATIONS.firstOrNull { it.first == slug }?.second
// Etichetta categoria dall'id backend (es. "sailboat" → "Barca a vela").
fun boatCategoryLabel(id: String?): String? = BOAT_CATEGORIES.firstOrNull { it.first == id }?.second

/**
 * Etichetta in italiano dello stato di pubblicazione di una barca; stato sconosciuto o assente → "Bozza".
 */
fun boatStatusLabel(status: String?): String = when (status) {
    "published" -> "Pubblicata"
    "pending_review" -> "In revisione"
    else -> "Bozza"
}

/**
 * Tratta del form → DTO: i testi sono trimmati e quelli opzionali vuoti diventano null.
 */
fun RouteForm.toDto(): BoatRouteDto =
    BoatRouteDto(
        destination = destination.trim(),
        from = from.trim().ifEmpty { null },
        duration = duration.trim().ifEmpty { null },
        netPrice = parseDecimalInput(netPrice),
        nm = parseDecimalInput(nm),
        fuelEst = fuelEst,
        highlights = highlights.trim().ifEmpty { null },
        itinerary = itinerary.trim().ifEmpty { null },
        dayPlan = dayPlan.trim().ifEmpty { null },
    )

/**
 * Ricostruisce il form barca dal dettaglio reale ([BoatDetail]); senza dettaglio restituisce il form vuoto.
 * I testi assenti diventano stringhe vuote, gli elenchi assenti liste vuote; i toggle booleani
 * (fuelIncluded/weatherRefund) restano attivi salvo un `false` esplicito.
 */
fun boatFormFrom(detail: BoatDetail?): BoatForm {
    // A null detail yields BoatForm's own defaults rather than the per-field fallbacks applied
    // below.
    if (detail == null) return BoatForm()
    // Missing bookingMode falls back to "private". Category, locationSlug and insuranceExpiry pass
    // through unchanged, so they stay null when the backend omits them.
    return BoatForm(
        name = detail.name ?: "",
        maxGuests = intInputText(detail.maxGuests),
        category = detail.category,
        model = detail.model ?: "",
        year = intInputText(detail.year),
        lengthM = decimalInputText(detail.lengthM),
        cabins = intInputText(detail.cabins),
        bathrooms = intInputText(detail.bathrooms),
        speedKnots = intInputText(detail.speedKnots),
        fuelIncluded = detail.fuelIncluded != false,
        weatherRefund = detail.weatherRefund != false,
        departurePort = detail.departurePort ?: "",
        locationSlug = detail.locationSlug,
        description = detail.description ?: "",
        images = detail.images ?: emptyList(),
        icalUrl = detail.icalUrl ?: "",
        netFullDay = decimalInputText(detail.netPriceFullDay),
        netHalfDay = decimalInputText(detail.netPriceHalfDay),
        netSunset = decimalInputText(detail.netPriceSunset),
        registrationNumber = detail.registrationNumber ?: "",
        maxPaxCertified = intInputText(detail.maxPaxCertified),
        insurancePolicyNumber = detail.insurancePolicyNumber ?: "",
        insuranceExpiry = detail.insuranceExpiry,
        cancellationFreeHours = intInputText(detail.cancellationFreeHours),
        cancellationFeePercent = intInputText(detail.cancellationFeePercent),
        securityDeposit = decimalInputText(detail.securityDeposit),
        includedItems = detail.includedItems ?: emptyList(),
        routes = detail.routes.orEmpty().map { it.toForm() },
        bookingMode = detail.bookingMode ?: "private",
        netPricePerSeat = decimalInputText(detail.netPricePerSeat),
        minSeatsPerBooking = intInputText(detail.minSeatsPerBooking),
    )
}

/**
 * Used only for loading routes: null texts become empty strings, so toDto later turns the empty
 * optional texts back into null. A null destination, however, comes back as an empty string rather
 * than null, and fuelEst passes through as is.
 */
private fun BoatRouteDto.toForm(): RouteForm = RouteForm(
    destination = destination ?: "",
    from = from ?: "",
    duration = duration ?: "",
    netPrice = decimalInputText(netPrice),
    nm = decimalInputText(nm),
    highlights = highlights ?: "",
    itinerary = itinerary ?: "",
    dayPlan = dayPlan ?: "",
    fuelEst = fuelEst,
)

/** Testo del form → intero non negativo; vuoto, non numerico o negativo → null. */
fun parseIntInput(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it >= 0 }

/** Inverso di [parseIntInput] per campi opzionali: null → stringa vuota. */
fun intInputText(value: Int?): String = value?.toString() ?: ""

/** Formati dichiarati dal backend → righe slot modificabili nel form. */
fun slotFormsFrom(formats: List<BoatFormat>): List<SlotForm> =
    formats.map { SlotForm(it.format, it.label, it.start, it.end) }

/** Errore di validazione della finestra oraria di uno slot, o null se valida. */
fun slotWindowError(slot: SlotForm): String? {
    // The raw text is matched without trimming, so a leading or trailing space fails the format
    // check here, even though slotsToPatch trims the times.
    if (!HHMM.matches(slot.start) || !HHMM.matches(slot.end)) {
        return "${slot.label}: le ore si scrivono come 09:00."
    }
    // Both times are converted to minutes so they compare numerically, for example "9:30" gives
    // 570 and "10:00" gives 600.
    val end = minutesOfHhmm(slot.end)
    val start = minutesOfHhmm(slot.start)
    // Orari fuori scala (es. 25:00) hanno lo stesso messaggio del formato errato.
    if (end == null || start == null) return "${slot.label}: le ore si scrivono come 09:00."
    // An end equal to the start also fails. A window crossing midnight, such as 22:00 to 01:00
    // (1320 against 60), is rejected because no day wraparound is applied.
    return if (end <= start) "${slot.label}: la fine deve venire dopo l'inizio." else null
}

/** `HH:mm` → minuti dalla mezzanotte; formato o valori fuori scala → null. */
fun minutesOfHhmm(text: String): Int? {
    // The regex is anchored, so a match always covers the whole trimmed text. Splitting it on the
    // colon therefore always gives two digit groups.
    val match = HHMM.find(text.trim()) ?: return null
    val parts = match.value.split(":")
    val hours = parts[0].toIntOrNull() ?: return null
    val minutes = parts[1].toIntOrNull() ?: return null
    // "25:00" fails the hour range and gives null, while "09:30" gives 9 × 60 + 30 = 570.
    return if (hours in 0 until 24 && minutes in 0 until 60) hours * 60 + minutes else null
}

/** Primo errore tra gli slot, o null se sono tutti validi. */
fun slotsError(slots: List<SlotForm>): String? = slots.firstNotNullOfOrNull { slotWindowError(it) }

/** Slot → mappa formato → finestra oraria (orari trimmati). */
fun slotsToPatch(slots: List<SlotForm>): Map<String, CharterSlotWindow> =
    slots.associate { it.format to CharterSlotWindow(it.start.trim(), it.end.trim()) }

/**
 * Comparing the patch maps ignores labels, row order and surrounding spaces in times. With
 * duplicate formats, associate keeps only the last row for each format, so earlier duplicates
 * never count as a change.
 */
fun slotsChanged(current: List<SlotForm>, original: List<SlotForm>): Boolean =
    slotsToPatch(current) != slotsToPatch(original)

/** Netto del form per il formato dato; formati diversi da giornata intera e tramonto → mezza giornata. */
fun netForFormat(format: String, form: BoatForm): String = when (format) {
    "full_day" -> form.netFullDay
    "sunset" -> form.netSunset
    else -> form.netHalfDay
}
