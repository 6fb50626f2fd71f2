package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Vista giornaliera della pianificazione, per barca.
 *
 * `slotMinutes` e' la granularita' degli slot in minuti. `lanes` sono le
 * corsie delle barche; `items` sono i blocchi pianificati del giorno;
 * `unassignedCount` e' il numero di elementi non assegnati ad alcuna barca.
 */
@Serializable
data class PlanningDayResponse(
    val date: String,
    val slotMinutes: Int = 30,
    val lanes: List<BoatLane> = emptyList(),
    val items: List<BoatPlanningItem> = emptyList(),
    val unassignedCount: Int = 0,
    val outsourced: List<OutsourcedRow> = emptyList(),
)
