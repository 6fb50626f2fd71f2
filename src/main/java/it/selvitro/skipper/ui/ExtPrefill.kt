package it.selvitro.skipper.ui

/**
 * Parametri di precompilazione: barca, giorno, formato charter e orario.
 * Tutti i campi sono opzionali.
 */
data class ExtPrefill(
    val boatId: String? = null,
    val date: String? = null,
    val charterFormat: String? = null,
    val slotTime: String? = null,
)
