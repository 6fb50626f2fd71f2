package it.selvitro.core.design

/**
 * Eintrag einer Einweg-Auswahlgruppe. `selected` setzt der Aufrufer
 * (kein interner State).
 */
public data class BkPickerOption(
    val label: String,
    val selected: Boolean = false,
    val onSelect: () -> Unit,
)
