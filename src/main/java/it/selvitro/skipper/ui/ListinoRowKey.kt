package it.selvitro.skipper.ui

/**
 * Una riga della griglia "Prezzi del listino": servizio (`departureId`) +
 * destinazione opzionale.
 */
data class ListinoRowKey(
    val departureId: String,
    val destinationId: String?,
) {
    /** Le chiavi durata di questa riga: "sunset" senza destinazione, altrimenti "full" e "half". */
    val durations: List<String>
        get() = if (destinationId == null) listOf("sunset") else listOf("full", "half")
}
