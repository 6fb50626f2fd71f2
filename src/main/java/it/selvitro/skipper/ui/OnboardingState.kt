/*
 * Holds every field the onboarding wizard collects as one immutable value, with defaults meaning
 * not yet entered, and reports whether anything was entered at all.
 */
package it.selvitro.skipper.ui

/** Stato per il wizard di onboarding. */
data class OnboardingState(
    val boatTypes: Set<String> = emptySet(),
    val country: String? = null,
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val password: String = "",
    val inviteCode: String = "",
    val businessName: String = "",
    val vatNumber: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val province: String = "",
    val logoDataUrl: String? = null,
    val termsAccepted: Boolean = false,
) {
    /**
     * True as soon as any field leaves its default; text fields holding only whitespace still
     * count as empty.
     */
    val hasInput: Boolean
        get() = boatTypes.isNotEmpty() || country != null ||
            listOf(firstName, lastName, email, phone, password, inviteCode, businessName,
                vatNumber, street, zip, city, province).any { it.isNotBlank() } ||
            logoDataUrl != null
}
