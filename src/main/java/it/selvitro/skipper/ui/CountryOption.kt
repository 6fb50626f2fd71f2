package it.selvitro.skipper.ui

/**
 * A selectable country: its code plus the human name shown in the picker.
 */
data class CountryOption(
    val code: String,
    val name: String,
) {
    /** The flag emoji for this country, derived from the code. */
    val flag: String get() = flagEmoji(code)
}
