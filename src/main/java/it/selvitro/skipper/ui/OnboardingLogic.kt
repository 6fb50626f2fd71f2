/*
 * Holds the stateless rules behind a five-step onboarding flow: fixed option lists for boat types
 * and countries, per-step validation of an OnboardingState, the Italian copy for each step,
 * summary lines built from the state, and the mapping of that state into an OnboardPayload. Step
 * numbers 1..ONBOARDING_STEPS key the validation, caption and title functions alike, so adding a
 * step means extending each of those when blocks. No function changes the state it reads.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.OnboardAccount
import it.selvitro.skipper.data.OnboardCompany
import it.selvitro.skipper.data.OnboardPayload

/** Pure onboarding logic and helpers. */

const val ONBOARDING_TERMS_URL = "https://charter-app.example/it/terms"
const val ONBOARDING_PRIVACY_URL = "https://charter-app.example/it/privacy"
const val ONBOARDING_WHATSAPP_URL = "https://wa.me/390000000000"
const val ONBOARDING_SUPPORT_EMAIL = "info@charter-app.example"
const val ONBOARDING_PASSWORD_MIN = 8
/**
 * Last step number; the caption shows it as the total and onboardingPrimaryLabel switches to the
 * completion label at or above it.
 */
const val ONBOARDING_STEPS = 5
const val ONBOARDING_LOGO_MAX_SIDE = 512

/**
 * The order here, not the order of selection, fixes the order of labels in fleetAndCountryLine and
 * of ids in the payload.
 */
val ONBOARDING_BOAT_TYPES = listOf(
    BoatTypeOption("sailboat", "Barca a vela"),
    BoatTypeOption("motorboat", "Gozzo / motoscafo"),
    BoatTypeOption("rib", "Gommone"),
    BoatTypeOption("yacht", "Yacht"),
    BoatTypeOption("catamaran", "Catamarano"),
    BoatTypeOption("tour", "Tour & escursioni"),
)

val ONBOARDING_COUNTRIES_MAIN = listOf(
    CountryOption("IT", "Italia"), CountryOption("GR", "Grecia"),
    CountryOption("HR", "Croazia"), CountryOption("ES", "Spagna"),
    CountryOption("FR", "Francia"), CountryOption("TR", "Turchia"),
    CountryOption("ME", "Montenegro"), CountryOption("MT", "Malta"),
    CountryOption("CY", "Cipro"), CountryOption("SI", "Slovenia"),
    CountryOption("AL", "Albania"), CountryOption("MC", "Monaco"),
)

val ONBOARDING_COUNTRIES_MORE = listOf(
    CountryOption("EG", "Egitto"), CountryOption("TN", "Tunisia"),
    CountryOption("MA", "Marocco"), CountryOption("DZ", "Algeria"),
    CountryOption("LB", "Libano"), CountryOption("IL", "Israele"),
    CountryOption("LY", "Libia"), CountryOption("SY", "Siria"),
    CountryOption("BA", "Bosnia ed Erzegovina"),
)

/**
 * Main countries come first; countryOption searches both lists.
 */
val ONBOARDING_COUNTRIES = ONBOARDING_COUNTRIES_MAIN + ONBOARDING_COUNTRIES_MORE

/**
 * Unknown ids fall back to the id itself.
 */
fun boatTypeLabel(id: String): String = ONBOARDING_BOAT_TYPES.firstOrNull { it.id == id }?.label ?: id

/**
 * A null or unlisted code yields null.
 */
fun countryOption(code: String?): CountryOption? = ONBOARDING_COUNTRIES.firstOrNull { it.code == code }

/**
 * Input is uppercased first, so "it" works; anything other than two ASCII letters gives "".
 * Example: 'I' is 8 past 'A', so it maps to U+1F1EE, which toChars turns into a surrogate pair.
 */
fun flagEmoji(iso2: String): String {
    val code = iso2.uppercase()
    if (code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
    // Regional indicator symbols start at U+1F1E6 for 'A'.
    val base = 0x1F1E6 - 'A'.code
    return code.map { String(Character.toChars(it.code + base)) }.joinToString("")
}

fun isPlausibleEmail(email: String): Boolean {
    val e = email.trim()
    val at = e.indexOf('@')
    return at > 0 && at < e.lastIndex && !e.contains(' ') && e.indexOf('@', at + 1) == -1
}

/**
 * Steps outside 1..5 are never valid; the step 3 password is checked untrimmed.
 */
fun isStepValid(step: Int, state: OnboardingState): Boolean = when (step) {
    1 -> state.boatTypes.isNotEmpty()
    2 -> state.country != null
    3 -> state.firstName.isNotBlank() && state.lastName.isNotBlank() &&
        isPlausibleEmail(state.email) && state.phone.isNotBlank() &&
        state.password.length >= ONBOARDING_PASSWORD_MIN
    4 -> state.businessName.isNotBlank() && state.vatNumber.isNotBlank()
    5 -> state.termsAccepted
    else -> false
}

fun onboardingCaption(step: Int): String {
    val topic = when (step) {
        // Every step other than 1 to 4, including out-of-range numbers, gets the final topic.
        1 -> "Cosa metti a noleggio"; 2 -> "Dove operi"; 3 -> "Accesso all'app"
        4 -> "Dati fiscali"; else -> "Ultimo passo"
    }
    return "Iscrizione \u00b7 $step di $ONBOARDING_STEPS \u00b7 $topic"
}

fun onboardingTitle(step: Int): Pair<String, String> = when (step) {
    1 -> "Che imbarcazioni gestisci?" to "Selezionane una o pi\u00f9. Le pubblichiamo insieme dopo l'attivazione."
    2 -> "In quale paese operi?" to "Il paese in cui hai base: definisce la tua visibilit\u00e0 sul sito."
    3 -> "Il tuo account" to "Le credenziali con cui gestirai le tue barche."
    4 -> "La tua azienda" to "Per fatturazione e contratti. IBAN e licenza charter dopo, dall'app."
    else -> "Conferma e attiva" to "Controlla i dati. Le barche le pubblichiamo insieme."
}

fun onboardingPrimaryLabel(step: Int, isSubmitting: Boolean): String = when {
    // Submission takes precedence over the step.
    isSubmitting -> "Attivazione in corso\u2026"
    step >= ONBOARDING_STEPS -> "Completa iscrizione"
    else -> "Continua"
}

/**
 * Blank parts are dropped: street "Via Roma 1", zip "00100", city "Roma", province "rm" gives "Via
 * Roma 1, 00100 Roma (RM)"; all-blank gives "".
 */
fun companyAddressLine(state: OnboardingState): String {
    val zipCity = listOf(state.zip.trim(), state.city.trim()).filter { it.isNotEmpty() }.joinToString(" ")
    val province = state.province.trim().uppercase().takeIf { it.isNotEmpty() }
    val rest = listOfNotNull(zipCity.takeIf { it.isNotEmpty() }, province?.let { "($it)" })
    return listOf(state.street.trim(), rest.joinToString(" "))
        .filter { it.isNotEmpty() }
        .joinToString(", ")
}

fun fleetAndCountryLine(state: OnboardingState): String {
    // Selected ids not in ONBOARDING_BOAT_TYPES are silently omitted.
    val fleet = ONBOARDING_BOAT_TYPES.filter { it.id in state.boatTypes }.map { it.label }
    val country = countryOption(state.country)?.name
    return (fleet + listOfNotNull(country)).joinToString(" \u00b7 ")
}

/**
 * Trims every text field except the password. termsAccepted is sent as true without reading the
 * state, boat types are limited to listed ids, and a null country becomes "".
 */
fun buildOnboardPayload(state: OnboardingState): OnboardPayload = OnboardPayload(
    account = OnboardAccount(
        firstName = state.firstName.trim(), lastName = state.lastName.trim(),
        email = state.email.trim(), phone = state.phone.trim(), password = state.password,
    ),
    company = OnboardCompany(
        businessName = state.businessName.trim(), vatNumber = state.vatNumber.trim(),
        street = state.street.trim(), zip = state.zip.trim(), city = state.city.trim(),
        province = state.province.trim().uppercase(),
    ),
    boats = emptyList(),
    logo = state.logoDataUrl,
    inviteToken = state.inviteCode.trim(),
    termsAccepted = true,
    boatTypes = ONBOARDING_BOAT_TYPES.map { it.id }.filter { it in state.boatTypes },
    country = (state.country ?: "").uppercase(),
    website = "",
)
