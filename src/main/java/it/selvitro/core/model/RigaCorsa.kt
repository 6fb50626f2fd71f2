package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Una riga della card di un [ServiceCard].
 *
 * Ogni riga è un **paio etichetta + valore** (es. label="Ritiro", value="10 giu").
 * Una riga senza [label] ([value] vuoto) è una riga di solo testo.
 *
 * La decodifica è **tollerante** allo schema con solo `{kind, text}`: [text] è
 * la forma già ricomposta del paio (`label + " " + value`, oppure solo `text`
 * se presente nel dato).
 */
@Serializable(with = RigaCorsaSerializer::class)
data class RigaCorsa(
    val kind: String = "",
    /** Etichetta del paio (es. "Ritiro"). Vuota = riga di solo testo. */
    val label: String = "",
    /** Valore del paio (es. "10 giu"). Vuoto se non c'è un paio. */
    val value: String = "",
    /** Testo ricomposto da [label] + [value], o il `text` esplicito del dato. */
    val text: String = "",
    /** Nota contestuale opzionale accanto alla riga. */
    val note: String? = null,
    /** Scomposizione prezzo della riga; "in_offer" se inclusa in offerta. */
    val pricing: String? = null,
    /** Importo associato alla riga, altrimenti null. */
    val amount: Double? = null,
) {
    /** La riga rientra nel prezzo d'offerta? Solo "in_offer" o nessun [pricing]. */
    val isInOffer: Boolean get() = pricing == null || pricing == "in_offer"
}
