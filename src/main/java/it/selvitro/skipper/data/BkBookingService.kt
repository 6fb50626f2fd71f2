package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Un servizio di una prenotazione. */
@Serializable
data class BkBookingService(
    val date: String? = null,
    val time: String? = null,
    val title: String = "Uscita privata",
    val formatLabel: String? = null,
    /** Imbarcazione assegnata a questo singolo servizio. */
    val boatName: String? = null,
    val pickup: String? = null,
    val dropoff: String? = null,
    val description: String? = null,
    /** Extra/options acquistate per QUESTO servizio specifico. Vuoto = nessuno. */
    val extras: List<String> = emptyList(),
)
