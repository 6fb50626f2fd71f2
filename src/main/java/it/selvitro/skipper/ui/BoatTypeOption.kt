/*
 * Pairs a boat type's id with the label shown for it.
 */
package it.selvitro.skipper.ui

data class BoatTypeOption(val id: String, val label: String)
