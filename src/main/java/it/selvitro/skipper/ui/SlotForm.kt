/*
 * Holds one time slot's format, label, start and end as plain strings.
 */
package it.selvitro.skipper.ui

data class SlotForm(
    val format: String,
    val label: String,
    val start: String,
    val end: String,
)
