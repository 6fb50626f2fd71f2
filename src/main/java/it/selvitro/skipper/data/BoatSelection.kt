/*
 * Which boats a calendar or closure query covers: all of them or a list of ids.
 */
package it.selvitro.skipper.data

/** Selezione delle barche: tutte oppure un elenco di id. */
sealed interface BoatSelection {
    data object All : BoatSelection
    data class Boats(val ids: List<String>) : BoatSelection
}
