/*
 * The password form reached from the settings: the current password and the new one typed twice.
 * A new password that differs from its repeat is refused here; otherwise changePasswordSave sends
 * the change and either clears the form with a toast or shows the server's error under the fields.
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/** Cambio password: attuale, nuova e ripetizione della nuova. */
@Composable
fun PasswordScreen(api: SkipperApi, onBack: () -> Unit) {
    // The three inputs are kept as MutableState objects rather than plain values, so
    // changePasswordSave can write to them directly, for example to empty the form after a
    // successful change.
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Null means no toast. BkToast's dismiss callback sets it back to null.
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // It blocks repeated saves and drives the button's spinner. It is handed to changePasswordSave
    // together with the other states.
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun save() {
        // Taps during a save are ignored, and any earlier error is cleared before the new check
        // runs.
        if (isSaving.value) return
        error.value = null
        // changePasswordSave leaves this check to its caller.
        if (next.value != confirm.value) {
            // The comparison is exact, with no trimming. "abc" and "abc " count as different, so
            // the save is refused before any request is sent.
            error.value = "Le due password nuove non coincidono."
            return
        }
        // It is set before launching, so a second tap in the same frame stops at the first check.
        isSaving.value = true
        // The arguments are positional, and current, next and confirm are all
        // MutableState<String>. Swapping them would still compile, so this order must match
        // changePasswordSave's parameters.
        scope.launch { changePasswordSave(api, current, next, toast, confirm, error, isSaving) }
    }

    Box(Modifier.fillMaxSize().background(BkColor.screen)) {
        Column(Modifier.fillMaxSize()) {
            BkAppBar("Password", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                BkCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        PasswordField("Password attuale", current, "password-current")
                        PasswordField("Nuova password", next, "password-new")
                        PasswordField("Ripeti la nuova password", confirm, "password-confirm")
                    }
                }
                error.value?.let {
                    Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                }
                BkPrimaryButton("Cambia password", { save() }, loading = isSaving.value)
            }
        }
        // The toast sits in the Box over the form, aligned to the bottom, so it overlays the
        // content instead of pushing it down.
        BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp))
    }
}

/** Un campo password mascherato, con la sua etichetta. */
@Composable
internal fun PasswordField(label: String, state: MutableState<String>, tag: String) {
    // PasswordField is internal and is also used by ProfileScreen. It writes each keystroke
    // straight into the given state. Every field uses ImeAction.Next, including the last one.
    BkField(label) {
        LoginTextField(
            state.value, { state.value = it }, "••••••••", KeyboardType.Password, ImeAction.Next,
            KeyboardActions.Default, tag, visualTransformation = PasswordVisualTransformation(),
        )
    }
}
