/*
 * Pairs a proposal kind with an optional source catalog item; each Kind carries its lowercase
 * string in wire.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CatalogItem

/** Destinazione del form di proposta di una voce del catalogo. */
data class ProposeCatalogTarget(
    val kind: Kind,
    /** Voce del catalogo di partenza, se presente. */
    val from: CatalogItem? = null,
) {
    enum class Kind(val wire: String) {
        Departure("departure"),
        Destination("destination"),
    }
}
