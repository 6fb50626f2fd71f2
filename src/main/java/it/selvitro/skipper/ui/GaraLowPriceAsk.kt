package it.selvitro.skipper.ui

import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard

/**
 * Pending low-price ask for a card and boat.
 * `net` is the net amount; `minNet` is the optional floor, null if none.
 */
data class GaraLowPriceAsk(
    val card: GaraCard,
    val boat: GaraCandidate,
    val net: Double,
    val minNet: Double?,
)
