/*
 * Value key for one price-list cell, made of a row key and a duration key.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ListinoCell

/**
 * Identifica una cella singola del listino: riga + chiave durata.
 */
data class ListinoCellKey(
    val row: ListinoRowKey,
    val durationKey: String,
) {
    /**
     * Builds the row key from the cell's departureId and destinationId.
     */
    constructor(cell: ListinoCell) : this(
        ListinoRowKey(cell.departureId, cell.destinationId),
        cell.durationKey,
    )
}
