/*
 * Pure functions that turn home-screen data (next departure, today's departures, weather, to-do
 * counts, fleet) into Italian display strings, chip tones, an index and sea states, with no shared
 * state. Weather flows through weatherInstruments: it takes the hour from weatherHourAt for
 * currentHourKey(nowHour) and falls back to the summary field by field. It then hands off to
 * seaState and waveSparkline. Date labels go from nextServiceLabel to nextServiceDay. Count labels
 * pick zero, singular or plural wording, and treat negative counts as zero.
 */
package it.selvitro.skipper.ui

import it.selvitro.core.design.BkChipTone
import it.selvitro.skipper.data.HomeFleetBoat
import it.selvitro.skipper.data.NextDeparture
import it.selvitro.skipper.data.TodayDeparture
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.WeatherSummary
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/** "Buongiorno · mer 19 mag" / "Buonasera · …". Sera dalle 18. */
fun greetingLine(hour: Int, dateLabel: String): String {
    // An hour of 18 gives "Buonasera" and 17 gives "Buongiorno". There is no lower bound, so
    // early-morning hours also get "Buongiorno".
    val greeting = if (hour >= 18) "Buonasera" else "Buongiorno"
    return "$greeting · $dateLabel"
}

/** Riga secondaria hero: posti, formato, barca. */
fun heroMetaLine(next: NextDeparture): String {
    val parts = mutableListOf<String>()
    // Seats appear only for kind "departure" with a positive maximum, so 3 taken of 8 gives "3/8
    // posti". If every part is missing or empty, the result is an empty string.
    if (next.kind == "departure" && next.seatsMax > 0) {
        parts += "${next.seatsTaken}/${next.seatsMax} posti"
    }
    next.charterFormatLabel?.takeIf { it.isNotEmpty() }?.let { parts += it }
    next.boatName?.takeIf { it.isNotEmpty() }?.let { parts += it }
    return parts.joinToString(" · ")
}

/**
 * "Prossimo servizio · dom 24 mag · 09:00" — usa `date` (slot, può essere futuro)
 * oppure `today` (oggi) se assente.
 */
fun nextServiceLabel(date: String?, slotTime: String?, today: String): String {
    // When date is null, today is used, so nextServiceDay returns "oggi".
    val parts = mutableListOf("Prossimo servizio", nextServiceDay(date ?: today, today))
    if (!slotTime.isNullOrEmpty()) parts += slotTime
    return parts.joinToString(" · ")
}

/**
 * Mostra la card "prossimo servizio" se c'è una partenza oppure se `nextScope`
 * è "upcoming".
 */
fun showsNextCard(hasNext: Boolean, nextScope: String?): Boolean =
    hasNext || nextScope == "upcoming"

/** Etichetta giorno: "oggi", "domani" o "sab 31 mag" (ISO 2026-05-31 → giorno settimana + d + mese). */
fun nextServiceDay(date: String, today: String): String {
    if (date == today) return "oggi"
    // Only the first 10 characters are parsed, so a value like "2026-05-31T09:00" still works. If
    // either string fails to parse, the raw date is returned unchanged.
    val target = runCatching { LocalDate.parse(date.take(10)) }.getOrNull() ?: return date
    val now = runCatching { LocalDate.parse(today.take(10)) }.getOrNull() ?: return date
    if (target == now.plusDays(1)) return "domani"
    // The year is added only when the target falls in a different year from today. Every dot is
    // then removed from the formatted text.
    val pattern = if (target.year == now.year) "EEE d MMM" else "EEE d MMM yyyy"
    return target.format(DateTimeFormatter.ofPattern(pattern, Locale.ITALIAN)).replace(".", "")
}

/** URL foto barca del prossimo servizio, dal catalogo (Fleet). Null se assente. */
fun heroImageUrl(next: NextDeparture?, fleet: List<HomeFleetBoat>): String? {
    val name = next?.boatName?.takeIf { it.isNotBlank() } ?: return null
    // The boat name is matched case-insensitively and the first match wins. If no boat matches,
    // the result is null.
    return fleet.firstOrNull { it.name.equals(name, ignoreCase = true) }?.imageUrl
}

/** Eyebrow tabellone: "Oggi in mare · N uscite". */
fun todaySectionLabel(count: Int): String = when {
    count <= 0 -> "Oggi in mare · nessuna uscita"
    count == 1 -> "Oggi in mare · 1 uscita"
    else -> "Oggi in mare · $count uscite"
}

/** Indice uscita "attuale" nel day strip (prima con slot >= adesso, altrimenti l'ultima). */
fun currentDepartureIndex(departures: List<TodayDeparture>, nowHHmm: String): Int {
    if (departures.isEmpty()) return -1
    // Slot times are compared as strings, which orders correctly only for fixed-width "HH:mm".
    // With slots 08:00, 10:30 and 15:00, now "09:15" gives 1, and "16:00" matches none, so the
    // last index 2 is returned. Null slot times never match.
    val i = departures.indexOfFirst { it.slotTime?.let { t -> t >= nowHHmm } == true }
    return if (i >= 0) i else departures.lastIndex
}

/** Badge uscita nella timeline: occupati/massimo per le partenze, "esterna" o "privata" altrimenti. */
fun timelineBadge(departure: TodayDeparture): String = when {
    // Every kind other than "external" falls to "privata", and so does a "departure" whose maximum
    // is zero.
    departure.kind == "departure" && departure.seatsMax > 0 -> "${departure.seatsTaken}/${departure.seatsMax}"
    departure.kind == "external" -> "esterna"
    else -> "privata"
}

/**
 * Etichetta scafo nella timeline: ultima parola della barca
 * ("Mare Blu" → "Blu", "Zefiro" → "Zefiro"). "—" se manca il nome.
 */
fun timelineBoatLabel(boatName: String?): String {
    val name = boatName?.trim()?.takeIf { it.isNotEmpty() } ?: return "—"
    val words = name.split(Regex("\\s+"))
    return when {
        // The last word is kept only if it has at least 3 characters, so "Lupo di Re" stays whole
        // because "Re" is too short. The name is trimmed first, so the split never yields empty
        // edge words.
        words.size >= 2 && words.last().length >= 3 -> words.last()
        else -> name
    }
}

/**
 * Tipologia onda dal valore grezzo (metri). Null → nessuno stato.
 * Soglie: < 0,5 Calm · 0,5–1,25 Moderate · ≥ 1,25 Rough.
 */
fun seaStateFromWave(waveM: Double?): SeaState? = when {
    waveM == null -> null
    // The bounds belong to the higher state: exactly 0.5 is Moderate and exactly 1.25 is Rough.
    waveM < 0.5 -> SeaState.Calm
    waveM < 1.25 -> SeaState.Moderate
    else -> SeaState.Rough
}

/**
 * Stato mare del riquadro meteo. Il verdetto meteo ('buono' → Calm,
 * 'moderato' → Moderate, 'sconsigliato' → Rough) ha la precedenza; se manca
 * si ripiega sull'altezza onda.
 */
fun seaState(summary: WeatherSummary?, waveNowM: Double?): SeaState? = when (summary?.assessment) {
    "sconsigliato" -> SeaState.Rough
    "moderato" -> SeaState.Moderate
    "buono" -> SeaState.Calm
    else -> seaStateFromWave(waveNowM ?: summary?.waveMaxM)
}

/**
 * Dati del riquadro "Meteo · {spot}": velocità vento (+ raffiche),
 * altezza onda con etichetta, stato mare e la sparkline dell'andamento onda.
 * Valori dall'ora corrente, fallback al riepilogo. Null senza dati meteo.
 */
fun weatherInstruments(weather: WeatherDay?, nowHour: Int): WeatherInstruments? {
    weather ?: return null
    // Each value falls back on its own. An hour that exists but has a null waveM still shows the
    // summary's waveMaxM for the wave.
    val hour = weatherHourAt(weather.hours, currentHourKey(nowHour))
    val summary = weather.summary
    val windKn = hour?.windKn ?: summary?.windMaxKn
    val gustKn = hour?.gustKn ?: summary?.gustMaxKn
    val waveM = hour?.waveM ?: summary?.waveMaxM
    return WeatherInstruments(
        wind = knLabel(windKn) ?: "—",
        gusts = gustKn?.let { "raffiche ${it.roundToInt()}" },
        wave = waveLabel(waveM) ?: "—",
        sea = seaState(summary, hour?.waveM),
        sparkline = waveSparkline(weather.hours, nowHour),
    )
}

/**
 * Sparkline dell'onda: onde a partire dall'ora corrente se ce ne sono,
 * altrimenti le ultime del giorno.
 */
fun waveSparkline(hours: List<WeatherHour>, nowHour: Int, count: Int = 6): List<Double> {
    val nowKey = currentHourKey(nowHour)
    // A null time becomes "", which sorts before any key, so it never counts as upcoming. Hours
    // without a wave are dropped after filtering, so fewer than count values may come back.
    val upcoming = hours.filter { (it.time ?: "") >= nowKey }.mapNotNull { it.waveM }
    // If no upcoming wave exists, the last count waves of the whole day are used instead, e.g. the
    // evening values once the day has passed.
    return if (upcoming.isNotEmpty()) upcoming.take(count) else hours.mapNotNull { it.waveM }.takeLast(count)
}

/** Sottotitolo feed meteo: spot (o "in mare" se manca) e ora. */
fun weatherCaption(spotName: String?, nowHHmm: String): String =
    "Meteo · ${spotName?.takeIf { it.isNotBlank() } ?: "in mare"} · $nowHHmm"

/** Riga todo "Richieste": richieste in attesa. */
fun requestsTodoLine(count: Int): String =
    if (count <= 0) "nessuna in attesa" else "$count in attesa · rispondi entro stasera"

/** Riga todo "Planning": uscite da assegnare. */
fun planningTodoLine(unassigned: Int): String = when {
    // Negative input is treated like zero.
    unassigned <= 0 -> "tutto assegnato"
    unassigned == 1 -> "1 uscita da assegnare"
    else -> "$unassigned uscite da assegnare"
}

/** Riga todo "Catalogo": partenze con posti ancora liberi. */
fun departuresTodoLine(withSeats: Int): String = when {
    withSeats <= 0 -> "nessun posto libero in vendita"
    withSeats == 1 -> "1 partenza con posti liberi"
    else -> "$withSeats partenze con posti liberi"
}

/** Quante righe del todo compaiono (solo quelle con qualcosa dentro). */
fun todoCount(openRequests: Int, unassigned: Int, departuresWithSeats: Int): Int =
    listOf(openRequests, unassigned, departuresWithSeats).count { it > 0 }

/** Eyebrow flotta: "La flotta · N barche". */
fun fleetSectionLabel(count: Int): String = when {
    count <= 0 -> "La flotta · nessuna barca"
    count == 1 -> "La flotta · 1 barca"
    else -> "La flotta · $count barche"
}

/**
 * Stato della barca oggi: etichetta + tono del chip; default "In porto".
 */
fun fleetStatusChip(todayStatus: String?): Pair<String, BkChipTone> = when (todayStatus) {
    "at_sea" -> "In mare" to BkChipTone.Teal
    "maintenance" -> "Manutenzione" to BkChipTone.Muted
    else -> "In porto" to BkChipTone.Neutral
}

/** "7 posti" / "1 posto" / "—" (0 o meno). */
fun seatsLabel(maxGuests: Int): String = when {
    // Zero or negative capacity shows a dash instead of "0 posti".
    maxGuests <= 0 -> "—"
    maxGuests == 1 -> "1 posto"
    else -> "$maxGuests posti"
}

/** Sottotitolo tile Catalogo: conteggio barche. */
fun catalogTileLine(boatsCount: Int): String = when {
    boatsCount <= 0 -> "nessuna barca · tour e prezzi"
    boatsCount == 1 -> "1 barca · tour e prezzi"
    else -> "$boatsCount barche · tour e prezzi"
}
