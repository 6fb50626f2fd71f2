/*
 * Maps three sea conditions to an Italian label and a chip tone, running from Ok through Amber to
 * Danger.
 */
package it.selvitro.skipper.ui

import it.selvitro.core.design.BkChipTone

/** Stato del mare con etichetta e tono del chip. */
enum class SeaState(
    val label: String,
    val tone: BkChipTone,
) {
    Calm("calmo", BkChipTone.Ok),
    Moderate("moderato", BkChipTone.Amber),
    Rough("mosso", BkChipTone.Danger),
}
