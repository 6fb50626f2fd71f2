/*
 * The profile form reached from the settings: loaded with SkipperApi.profile, it edits the business
 * name, contacts, bio and billing data. A changed email also asks for the current password. Saving
 * goes through profileEditSave, which returns to the settings once done or shows the server's error.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperProfile
import kotlinx.coroutines.launch

/** Profilo dell'operatore: attività, contatti e dati di fatturazione. */
@Composable
fun ProfileScreen(api: SkipperApi, onBack: () -> Unit) {
    // `loaded` serves both as the loaded flag and as the original profile, against which the email
    // is compared.
    var loaded by remember { mutableStateOf<SkipperProfile?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The editable fields are MutableState objects, filled from the loaded profile and handed
    // as-is to profileEditSave.
    val businessName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val vatNumber = remember { mutableStateOf("") }
    val companyCity = remember { mutableStateOf("") }
    val iban = remember { mutableStateOf("") }
    // It is only shown, and only relevant, while the email differs from the loaded one. Its text
    // is kept if the email is edited back.
    val currentPassword = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // LaunchedEffect(Unit) loads once each time the screen enters composition. The fields are
    // filled before `loaded` is set, so the form appears already populated.
    LaunchedEffect(Unit) {
        try {
            val p = api.profile()
            businessName.value = p.businessName
            phone.value = p.phone
            email.value = p.email
            bio.value = p.bio
            vatNumber.value = p.vatNumber
            companyCity.value = p.companyCity
            iban.value = p.iban
            loaded = p
        } catch (e: Exception) {
            // A failure without a message falls back to a fixed text. The screen offers no retry,
            // only the back arrow.
            loadError = e.message ?: "Errore di caricamento."
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen)) {
        BkAppBar("Profilo", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        // A local val lets the `when` smart-cast the profile to non-null in the form branch.
        val profile = loaded
        when {
            // The error view applies only while nothing has loaded, and it shows the failure
            // message under the title.
            profile == null && loadError != null -> BkEmptyState(Icons.Filled.Person, "Impossibile caricare il profilo", loadError)
            profile == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BkColor.azure)
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The server asks for the current password only when the sign-in email changes.
                val changedEmail = !email.value.trim().equals(profile.email, ignoreCase = true)
                BkCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BkLabel("Attività")
                        ProfileField("Nome dell'attività", businessName, "Es. Vela Blu", "profile-business-name")
                        ProfileField("Città", companyCity, "Es. Positano", "profile-city")
                        // The bio field is multi-line and starts three lines tall, through
                        // ProfileField's minLines.
                        ProfileField("Presentazione", bio, "Due righe sulle tue barche", "profile-bio", singleLine = false)
                    }
                }
                BkCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BkLabel("Contatti")
                        ProfileField("Telefono", phone, "Es. +39 333 1234567", "profile-phone", KeyboardType.Phone)
                        ProfileField("Email di accesso", email, "nome@esempio.it", "profile-email", KeyboardType.Email)
                        if (changedEmail) PasswordField("Password attuale (per cambiare email)", currentPassword, "profile-current-password")
                    }
                }
                BkCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BkLabel("Fatturazione")
                        ProfileField("Partita IVA", vatNumber, "Es. IT01234567890", "profile-vat")
                        ProfileField("IBAN", iban, "IT00 X000 0000 0000 0000 0000 000", "profile-iban")
                    }
                }
                error.value?.let {
                    Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                }
                BkPrimaryButton("Salva", {
                    // Taps during a save are ignored. isSaving and the cleared error are set
                    // before launching, so a second tap in the same frame does nothing.
                    if (!isSaving.value) {
                        isSaving.value = true
                        error.value = null
                        scope.launch {
                            // changedEmail is the value computed in this composition, as shown on
                            // screen when the user tapped. The string states are positional and
                            // all share one type, so their order must match profileEditSave's
                            // parameters.
                            profileEditSave(
                                api, changedEmail, onBack, businessName, phone, email, bio, vatNumber, companyCity, iban,
                                currentPassword, error, isSaving,
                            )
                        }
                    }
                }, loading = isSaving.value)
            }
        }
    }
}

/** Un campo del profilo con la sua etichetta. */
@Composable
private fun ProfileField(
    label: String,
    state: MutableState<String>,
    placeholder: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    BkField(label) {
        // A single-line field keeps one line. A multi-line field starts at three lines, so the bio
        // box looks larger before any text is typed.
        CatalogTextField(
            state.value, { state.value = it }, placeholder, Modifier.testTag(tag),
            keyboardType = keyboardType, singleLine = singleLine, minLines = if (singleLine) 1 else 3,
        )
    }
}
