/*
 * The operator sign-up wizard shown over the login form: five steps (boat types, country, account,
 * company with an optional logo, confirmation with the terms), with the rules, texts and payload
 * taken from OnboardingLogic. The primary button moves on only while the step is valid; the last
 * step posts the payload through api.onboard and then signs the new account in, which makes the
 * app leave the login screen. Back goes one step back, and out of the wizard from the first step,
 * asking first when something was entered.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkKVRow
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

/** Wizard di iscrizione dell'operatore; [onClose] torna al form di accesso. */
@Composable
fun OnboardingScreen(api: SkipperApi, auth: SkipperAuthStore, onClose: () -> Unit) {
    // The step is 1-based and runs up to ONBOARDING_STEPS. Any step past 4 falls into the `else`
    // branch below, the confirmation page. All of this state lives in `remember`, so it survives
    // recomposition but not the recreation of the activity.
    var step by remember { mutableStateOf(1) }
    // OnboardingState is replaced as a whole through `copy` on every edit, so each field callback
    // below writes a new value and triggers recomposition.
    var state by remember { mutableStateOf(OnboardingState()) }
    // It blocks repeated submits in next() and drives the button's spinner. It goes back to false
    // when the request fails or after the sign-in attempt.
    var submitting by remember { mutableStateOf(false) }
    // This is the single message shown by CatalogError above the button. It holds failures from
    // both the logo picker and the submission, and it is cleared whenever the user moves back or
    // forward.
    var error by remember { mutableStateOf<String?>(null) }
    // True only while the exit dialog at the bottom is shown. Only back() sets it, on the first
    // step with something entered.
    var askClose by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val openUrl = rememberOpenUrl()
    // The photo is read in a coroutine outside the picker callback. A null result leaves the logo
    // unchanged and shows no message, unlike the failure case.
    val picker = rememberPhotoPicker { photo ->
        scope.launch {
            // An unreadable file leaves the logo as it was and shows why.
            runCatching { photo.readJpeg(85, ONBOARDING_LOGO_MAX_SIDE) }
                .onSuccess { jpeg -> jpeg?.let { state = state.copy(logoDataUrl = it.dataUrl) } }
                .onFailure { error = it.message }
        }
    }
    // It is recomputed on every recomposition from the step and the current state, so editing a
    // field enables or disables the button at once. next() checks it again before acting.
    val valid = isStepValid(step, state)

    // Going back from a later step keeps everything entered. Only on step 1 can the wizard close:
    // it asks first when state.hasInput is true and closes directly otherwise.
    fun back() {
        error = null
        if (step > 1) step-- else if (state.hasInput) askClose = true else onClose()
    }

    fun next() {
        // This guard matters because next() can be reached while the button is disabled or a
        // submit is already running.
        if (!valid || submitting) return
        error = null
        // Steps before the last only advance. With 5 steps, step 4 moves to 5, and pressing on
        // step 5 falls through to the submit below.
        if (step < ONBOARDING_STEPS) { step++; return }
        // It is set before the coroutine starts, so a second press in the same frame returns early
        // at the guard above.
        submitting = true
        scope.launch {
            try {
                // The payload is built from the state as it stands when the coroutine runs.
                api.onboard(buildOnboardPayload(state))
            } catch (e: Exception) {
                // When the exception has no message, a fixed Italian text is shown instead.
                // Resetting submitting lets the user press again, and `return@launch` skips the
                // sign-in, because no account was made.
                error = e.message ?: "Iscrizione non riuscita. Riprova."
                submitting = false
                return@launch
            }
            // Signed in, the app leaves the login screen; if that fails the login form is shown.
            runCatching { auth.login(state.email.trim(), state.password) }.onFailure { onClose() }
            // This is reached both after a successful sign-in and after the fallback to onClose.
            submitting = false
        }
    }

    // The system back gesture goes through the same back() as the app bar arrow, so the step logic
    // and the exit dialog apply to both.
    BackHandler { back() }

    // The steps, error, button and help links all sit in one scrolling column. On long steps the
    // button scrolls with the fields.
    Column(
        Modifier.fillMaxSize().background(BkColor.screen).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // onboardingTitle returns a pair, destructured here into the bar title and the line under
        // it.
        val (title, subtitle) = onboardingTitle(step)
        BkAppBar(title, onBack = ::back)
        BkLabel(onboardingCaption(step))
        Text(subtitle, style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp))
        when (step) {
            // Each boat type toggles on its own, so several can be chosen. A tap on a selected
            // type removes its id, and a tap on an unselected one adds it.
            1 -> ONBOARDING_BOAT_TYPES.forEach { type ->
                val on = type.id in state.boatTypes
                // The `on` passed here was read in this composition, so the click handler toggles
                // based on what the user sees.
                OnboardingChoice(type.label, on) {
                    state = state.copy(boatTypes = if (on) state.boatTypes - type.id else state.boatTypes + type.id)
                }
            }
            2 -> {
                // The country is a single choice. Picking any entry, in either list, replaces the
                // stored code, and the row whose code matches is marked.
                ONBOARDING_COUNTRIES_MAIN.forEach { CountryChoice(it, state.country) { code -> state = state.copy(country = code) } }
                BkLabel("Altri paesi")
                ONBOARDING_COUNTRIES_MORE.forEach { CountryChoice(it, state.country) { code -> state = state.copy(country = code) } }
            }
            3 -> {
                // Each field writes its own property of the state through `copy`. Its tag becomes
                // `onboarding-<tag>` inside OnboardingField.
                OnboardingField("Nome", state.firstName, "first-name", "Mario") { state = state.copy(firstName = it) }
                OnboardingField("Cognome", state.lastName, "last-name", "Rossi") { state = state.copy(lastName = it) }
                OnboardingField("Email", state.email, "email", "nome@esempio.it", KeyboardType.Email) { state = state.copy(email = it) }
                OnboardingField("Telefono", state.phone, "phone", "+39 333 1234567", KeyboardType.Phone) { state = state.copy(phone = it) }
                // KeyboardType.Password is also what makes OnboardingField mask this input with
                // dots.
                OnboardingField("Password (almeno $ONBOARDING_PASSWORD_MIN caratteri)", state.password, "password", "", KeyboardType.Password) {
                    state = state.copy(password = it)
                }
                OnboardingField("Codice invito (facoltativo)", state.inviteCode, "invite", "") { state = state.copy(inviteCode = it) }
            }
            4 -> {
                OnboardingField("Ragione sociale", state.businessName, "business-name", "Rossi Charter Srl") { state = state.copy(businessName = it) }
                OnboardingField("Partita IVA", state.vatNumber, "vat", "IT01234567890") { state = state.copy(vatNumber = it) }
                OnboardingField("Indirizzo", state.street, "street", "Via Roma 1") { state = state.copy(street = it) }
                OnboardingField("CAP", state.zip, "zip", "00100", KeyboardType.Number) { state = state.copy(zip = it) }
                OnboardingField("Città", state.city, "city", "Roma") { state = state.copy(city = it) }
                OnboardingField("Provincia", state.province, "province", "RM") { state = state.copy(province = it) }
                BkField("Logo (facoltativo)") {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Keying `remember` on logoDataUrl decodes the image only when the logo
                        // changes, not on every keystroke in the fields above. The text after the
                        // first comma is the encoded body of the data URL.
                        val preview = remember(state.logoDataUrl) { state.logoDataUrl?.let { decodeJpegPreview(it.substringAfter(',')) } }
                        // Until a logo is picked, or when decoding gives null, only the gallery
                        // link is shown.
                        preview?.let { Image(it, "Logo", Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))) }
                        OnboardingLink(picker.galleryLabel) { picker.pickFromGallery() }
                    }
                }
            }
            else -> {
                // The summary shows the entered values trimmed, so stray spaces typed on steps 3
                // and 4 do not appear here.
                BkCard(Modifier.fillMaxWidth()) {
                    BkKVRow("Titolare", "${state.firstName.trim()} ${state.lastName.trim()}")
                    BkKVRow("Email", state.email.trim())
                    BkKVRow("Telefono", state.phone.trim())
                    BkKVRow("Azienda", state.businessName.trim())
                    BkKVRow("Partita IVA", state.vatNumber.trim())
                    // The address row is left out entirely when companyAddressLine gives an empty
                    // string.
                    companyAddressLine(state).takeIf { it.isNotEmpty() }?.let { BkKVRow("Sede", it) }
                    BkKVRow("Flotta e paese", fleetAndCountryLine(state))
                }
                // The checkbox flips termsAccepted on each tap. This is part of the state that
                // isStepValid reads for this step.
                OnboardingChoice("Accetto termini di servizio e informativa privacy", state.termsAccepted) {
                    state = state.copy(termsAccepted = !state.termsAccepted)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    OnboardingLink("Termini di servizio") { openUrl(ONBOARDING_TERMS_URL) }
                    OnboardingLink("Privacy") { openUrl(ONBOARDING_PRIVACY_URL) }
                }
            }
        }

        // It is shown on every step, for picker errors as well as submit errors.
        CatalogError(error)
        // The alpha dims the button to 60% while the step is invalid, in addition to `enabled =
        // valid`, so the disabled state also looks faded.
        BkPrimaryButton(
            onboardingPrimaryLabel(step, submitting),
            onClick = ::next,
            modifier = Modifier.alpha(if (valid) 1f else 0.6f).testTag("onboarding-primary-button"),
            loading = submitting,
            enabled = valid,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Serve aiuto?", style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            OnboardingLink("WhatsApp") { openUrl(ONBOARDING_WHATSAPP_URL) }
            // The support address is opened through a `mailto:` URI, which hands it to the
            // device's mail app.
            OnboardingLink(ONBOARDING_SUPPORT_EMAIL) { openUrl("mailto:$ONBOARDING_SUPPORT_EMAIL") }
        }
    }

    // Both dismissing and "Resta" only hide the dialog and keep the entries. "Esci" hides it and
    // then calls onClose, which drops everything entered.
    if (askClose) {
        AlertDialog(
            onDismissRequest = { askClose = false },
            title = { Text("Uscire dall'iscrizione?") },
            text = { Text("I dati inseriti andranno persi.") },
            confirmButton = { TextButton(onClick = { askClose = false; onClose() }) { Text("Esci", color = BkColor.danger) } },
            dismissButton = { TextButton(onClick = { askClose = false }) { Text("Resta", color = BkColor.azure) } },
            containerColor = BkColor.card,
        )
    }
}

/** A labelled text input of the wizard, tagged `onboarding-[tag]`. */
@Composable
private fun OnboardingField(
    label: String,
    value: String,
    tag: String,
    placeholder: String,
    type: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) = BkField(label) {
    // The password field shows dots, as on the login.
    val mask = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None
    // The tag is prefixed, so callers pass only the suffix, for example "email" becomes
    // `onboarding-email`.
    CatalogTextField(value, onChange, placeholder, Modifier.testTag("onboarding-$tag"), type, visualTransformation = mask)
}

/** A full-width option row with an empty circle, outlined in azure with a check while [selected]. */
@Composable
private fun OnboardingChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The same shape is used for the clip and the border, so the tinted fill and the outline share
    // their rounded corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) BkColor.azure.copy(alpha = 0.08f) else BkColor.card)
            .border(1.dp, if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the label take the free width and pushes the icon to the end of the row.
        Text(label, Modifier.weight(1f), style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold))
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null,
            Modifier.size(20.dp), tint = if (selected) BkColor.azure else BkColor.faint,
        )
    }
}

/** One country with its flag; picking it passes its code. */
@Composable
private fun CountryChoice(option: CountryOption, selected: String?, onPick: (String) -> Unit) =
    OnboardingChoice("${option.flag}  ${option.name}", option.code == selected) { onPick(option.code) }

/** An azure text link. */
@Composable
private fun OnboardingLink(text: String, onClick: () -> Unit) =
    Text(text, Modifier.bkNoRippleClickable(onClick).padding(vertical = 4.dp), style = TextStyle(color = BkColor.azure, fontSize = 13.sp, fontWeight = FontWeight.Bold))
