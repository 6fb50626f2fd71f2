package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** One month of the Calendar tab: the day grid plus per-day availability and outings. */
@Serializable
data class CalendarMonthResponse(
    /** Month key; day keys of this month start with it. */
    val month: String,
    /** Human-readable label of the month. */
    val monthLabel: String,
    /** Key of the current day, used to tell past days apart. */
    val today: String,
    /** Day keys of the grid cells, which may spill into the neighbouring months. */
    val grid: List<String>,
    /** The boats listed for the month. */
    val boats: List<CalendarBoat> = emptyList(),
    /** Per-day counters, keyed by day (a key absent from the map reads as a default day). */
    val days: Map<String, CalendarDay> = emptyMap(),
    /** Outing summaries grouped by day. */
    val outings: Map<String, List<CalendarOuting>> = emptyMap(),
) {
    /** The counters for [key], or a default day if there are none. */
    fun day(key: String): CalendarDay = days[key] ?: CalendarDay()

    /** The outings listed for [key], empty if there are none. */
    fun outingsOn(key: String): List<CalendarOuting> = outings[key].orEmpty()

    /** Whether [key] sorts before [today]. */
    fun isPast(key: String): Boolean = key < today

    /** Whether [key] belongs to the displayed month, so cells spilling into neighbours can dim out. */
    fun inMonth(key: String): Boolean = key.startsWith(month)
}
