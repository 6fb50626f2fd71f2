package it.selvitro.core.design

/**
 * Eintrag einer Segment-Auswahlreihe.
 *
 * [label] transportiert einen fertig aufgelösten Anzeigestring.
 */
public data class BkSegmentOption<out T>(
    val value: T,
    val label: String,
    val disabled: Boolean = false,
)
