/*
 * Backend stand-in for boat closures (fleet/closures): the active closures of the chosen boats,
 * the preview of a range (the days it would close, each month's fill, what stays booked inside
 * it), and closing or reopening a range. Closed days live per boat in the state.
 */
package it.selvitro.skipper.stubs

import it.selvitro.skipper.data.ClosureBoat
import it.selvitro.skipper.data.ClosureConfirmed
import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.data.ClosureMonth
import it.selvitro.skipper.data.ClosureNotice
import it.selvitro.skipper.data.ClosureShortcut
import it.selvitro.skipper.data.ClosuresMutation
import it.selvitro.skipper.data.ClosuresSummary
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.TreeSet
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

/** The days of [from]..[to] from today on, checked as the app's closure form checks them. */
private fun checkedRange(from: String?, to: String?, reopen: Boolean): List<String> {
    val start = runCatching { LocalDate.parse(from) }.getOrNull()
    val end = runCatching { LocalDate.parse(to) }.getOrNull()
    if (start == null || end == null) invalid("Date non valide.")
    val today = LocalDate.now(ROME)
    // A closure that began in the past can still be reopened from today on.
    if (start < today && !reopen) invalid("«Dal» non può essere prima di oggi.")
    if (end < start) invalid("«Al» viene prima di «Dal».")
    if (ChronoUnit.DAYS.between(start, end) >= 400) invalid("Al massimo 400 giorni alla volta.")
    return days(maxOf(start, today).toString(), end.toString())
}

/** The closures of [boats] still running, as runs of consecutive closed days. */
private fun Account.closureItems(boats: List<Boat>): List<ClosureItem> {
    val today = today()
    return boats.flatMap { boat ->
        val runs = mutableListOf<MutableList<String>>()
        closed[boat.id].orEmpty().forEach { d ->
            val run = runs.lastOrNull()
            if (run != null && LocalDate.parse(run.last()).plusDays(1).toString() == d) run += d else runs += mutableListOf(d)
        }
        runs.filter { it.last() >= today }.map { ClosureItem(boat.id, boat.name, it.first(), it.last()) }
    }.sortedBy { it.from }
}

private fun shortcuts(today: LocalDate): List<ClosureShortcut> {
    fun next(month: Int, day: Int) = LocalDate.of(today.year, month, day).let { if (it < today) it.plusYears(1) else it }
    return listOf(
        ClosureShortcut("week", "Fino a domenica", today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).toString()),
        ClosureShortcut("month", "Fino a fine mese", today.with(TemporalAdjusters.lastDayOfMonth()).toString()),
        ClosureShortcut("season", "Fino a fine stagione", next(10, 31).toString()),
        ClosureShortcut("winter", "Tutto l'inverno", next(3, 31).toString()),
    )
}

private fun daysText(n: Int) = if (n == 1) "1 giorno" else "$n giorni"

internal fun Routes.closureRoutes() {
    get("fleet/closures") {
        val acc = acc
        val boats = selectedBoats(query["boatIds"])
        val summary = ClosuresSummary(
            today(), boats.map { ClosureBoat(it.id, it.name) }, shortcuts(LocalDate.now(ROME)), acc.closureItems(boats),
        )
        if (query["from"] == null || query["to"] == null) return@get summary
        val range = checkedRange(query["from"], query["to"], reopen = false)
        val inside = range.flatMap { d -> acc.outings(d).filter { o -> boats.any { it.id == o.boatId } } }
        val booked = inside.filter { it.kind != "request" && it.guests > 0 }
        val pending = inside.count { it.kind == "request" }
        val newDays = range.count { d -> boats.any { !acc.isClosed(it.id, d) } }
        val today = today()
        summary.copy(
            newDays = newDays,
            months = range.map { it.take(7) }.distinct().map { m ->
                val month = YearMonth.parse(m)
                val left = days(maxOf(month.atDay(1).toString(), today), month.atEndOfMonth().toString())
                val shut = left.count { d -> d in range || boats.all { acc.isClosed(it.id, d) } }
                ClosureMonth(m, month.month.getDisplayName(TextStyle.SHORT, Locale.ITALIAN), if (shut == left.size) "full" else "partial")
            },
            confirmed = booked.map { ClosureConfirmed(it.date, acc.boat(it.boatId)?.name.orEmpty(), it.title) },
            pending = pending,
            externalServices = inside.count { it.kind == "external" },
            notice = when {
                booked.isNotEmpty() -> ClosureNotice(
                    "warn",
                    if (booked.size == 1) "Un'uscita già confermata nel periodo resta valida."
                    else "${booked.size} uscite già confermate nel periodo restano valide.",
                )
                pending > 0 -> ClosureNotice("warn", "Richieste in attesa nel periodo: $pending. Rispondi prima di chiudere.")
                newDays == 0 -> ClosureNotice("info", "Il periodo è già chiuso.")
                else -> null
            },
        )
    }

    post("fleet/closures") {
        val acc = acc
        val boats = when (val ids = body["boatIds"]) {
            null -> invalid("Scegli le barche.")
            is JsonArray -> ids.map { acc.boat(it.jsonPrimitive.content) ?: fail(404, "not_found", "Barca non trovata.") }
            else -> selectedBoats(str("boatIds"))
        }
        if (boats.isEmpty()) invalid("Scegli almeno una barca.")
        val reopen = when (str("action")) {
            "close" -> false
            "reopen" -> true
            else -> invalid("Azione non valida.")
        }
        val changed = checkedRange(str("from"), str("to"), reopen).count { d ->
            boats.map { acc.closed.getOrPut(it.id) { TreeSet() }.let { set -> if (reopen) set.remove(d) else set.add(d) } }.any { it }
        }
        val message = when {
            changed == 0 -> if (reopen) "Niente da riaprire." else "Il periodo era già chiuso."
            reopen -> (if (changed == 1) "Riaperto " else "Riaperti ") + daysText(changed) + "."
            else -> daysText(changed) + if (changed == 1) " chiuso." else " chiusi."
        }
        ClosuresMutation(message, acc.closureItems(boats))
    }
}
