/*
 * Builds the sign-in form for the skipper app: an email and a password field, an inline error
 * line, a submit button, a password-recovery link and an entry point to an onboarding overlay. All
 * form state lives in remembered Compose state inside LoginScreen, and both the button and the
 * keyboard's Go action route through one local submit function. That function clears focus and the
 * old error, sets the loading flag, and launches auth.login on the composition's coroutine scope.
 * The loading flag is reset whatever the outcome. LoginTextField is the shared undecorated
 * single-line input that both fields use.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.AuthException
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore

import kotlinx.coroutines.launch

/**
 * Public top-level constant passed to openUrl when the recovery link below is tapped.
 */
const val LOGIN_FORGOT_PASSWORD_URL = "https://tidemark.example/it/forgot-password"

@Composable
fun LoginScreen(
    auth: SkipperAuthStore,
    api: SkipperApi,
    modifier: Modifier = Modifier,
) {
    // Held with plain remember, so these values last only while LoginScreen stays in the
    // composition, including while the onboarding overlay is open on top.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showOnboarding by remember { mutableStateOf(false) }
    StatusBarIcons(false)

    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Remembered so the same requester instance is kept across recompositions; the email field's
    // Next action uses it to move focus to the password field.
    val passwordFocus = remember { FocusRequester() }
    val openUrl = rememberOpenUrl()
    // Recomputed on every recomposition. Email is trimmed but password is not, so an email of "
    // " blocks submission while a password of "  " allows it. Including !isLoading here is what
    // stops a second login from starting while one is in flight.
    val canSubmit = email.trim().isNotEmpty() && password.isNotEmpty() && !isLoading

    // Redefined on each recomposition, so it always reads the current canSubmit and field values.
    fun submit() {
        // Needed because the keyboard Go action calls submit directly and bypasses the button's
        // enabled flag; without it, Go could send empty fields or start a duplicate request.
        if (!canSubmit) return
        focusManager.clearFocus()
        // Clears any message from the previous attempt, so only the outcome of this attempt can be
        // shown.
        error = null
        isLoading = true
        // The scope is tied to this composable, so leaving the screen cancels a pending login.
        scope.launch {
            try {
                // On success nothing here changes besides the loading flag, so any move away from
                // this screen must come from outside it.
                auth.login(email = email.trim(), password = password)
            } catch (t: Exception) {
                // Only an AuthException with a non-null message is shown verbatim. Any other
                // exception, or an AuthException whose message is null, falls back to the fixed
                // Italian retry text.
                error = (t as? AuthException)?.message ?: "Accesso non riuscito. Riprova."
            } finally {
                // Runs on both success and failure, so the button never stays stuck in its loading
                // state.
                isLoading = false
            }
        }
    }

    // Children of a Box are drawn in order, so the onboarding overlay declared after the Column is
    // drawn on top of the form.
    Box(modifier = modifier.fillMaxSize().background(BkColor.screen)) {
        // Insets padding and imePadding come before verticalScroll, so the scrollable viewport
        // excludes the status bar and the keyboard area. Fields pushed up by the keyboard can then
        // be scrolled into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Brand lockup
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(top = 72.dp),
            ) {
                SkipperMarkIcon(size = 64.dp)
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Tidemark",
                        style = TextStyle(
                            color = BkColor.ink,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.3).sp,
                        ),
                    )
                    Text(
                        text = "SKIPPER",
                        style = TextStyle(
                            color = SkipperColor.teal,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 4.sp,
                        ),
                    )
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
            ) {
                BkField(label = "Email") {
                    // Next moves focus to the password field instead of submitting.
                    LoginTextField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = "nome@esempio.it",
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                        tag = "login-email-field",
                    )
                }

                BkField(label = "Password") {
                    // Go triggers the same guarded submit as the button. The password
                    // transformation only masks what is drawn; the state keeps the raw text.
                    LoginTextField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = "••••••••",
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Go,
                        keyboardActions = KeyboardActions(onGo = { submit() }),
                        tag = "login-password-field",
                        focusRequester = passwordFocus,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }

                // Rendered only while error is non-null, and submit sets it back to null at the
                // start of each attempt.
                error?.let { message ->
                    Text(
                        text = message,
                        style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    )
                }

                // The alpha drops to 0.6 whenever canSubmit is false, which covers empty fields
                // and a login already in progress; enabled uses the same condition.
                BkPrimaryButton(
                    text = "Accedi",
                    onClick = { submit() },
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .alpha(if (canSubmit) 1f else 0.6f)
                        .testTag("login-submit-button"),
                    loading = isLoading,
                    enabled = canSubmit,
                )

                // Centered link that opens the password-recovery page.
                Text(
                    text = "Password dimenticata?",
                    style = TextStyle(
                        color = BkColor.azure,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(BkRadius.field))
                        .clickable { openUrl(LOGIN_FORGOT_PASSWORD_URL) }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("login-forgot-password"),
                )

                // Signup section.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                ) {
                    // This box and the one after the label both have weight 1, so they split the
                    // leftover width equally and form a centered divider around the label.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(BkColor.line),
                    )
                    Text(text = "SEI NUOVO?", style = BkType.labelStyle(10.sp).copy(color = BkColor.muted))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(BkColor.line),
                    )
                }

                // clip comes before clickable so the press ripple follows the rounded shape. The
                // padding comes after clickable, so the whole padded area is tappable.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(BkRadius.field))
                        .border(1.2.dp, BkColor.azure, RoundedCornerShape(BkRadius.field))
                        .clickable { showOnboarding = true }
                        .padding(vertical = 14.dp)
                        .testTag("login-signup-button"),
                ) {
                    Text(
                        text = "Iscriviti come operatore nautico",
                        style = TextStyle(
                            color = BkColor.azure,
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }
        }

        // Onboarding flow, shown over the login form.
        if (showOnboarding) {
            // onClose only resets the flag; the typed email and password are kept because the form
            // below stays composed.
            OnboardingScreen(
                api = api,
                auth = auth,
                onClose = { showOnboarding = false },
            )
        }
    }
}

/**
 * Wraps BasicTextField as a single-line input with no autocorrect and an azure cursor. It draws
 * its own placeholder and can optionally attach a focus requester and a visual transformation.
 */
@Composable
internal fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    keyboardActions: KeyboardActions,
    tag: String,
    focusRequester: FocusRequester? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // One style object is shared with the placeholder, which only swaps the color, so the
    // placeholder and the typed text have the same size and weight.
    val textStyle = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = textStyle,
        cursorBrush = SolidColor(BkColor.azure),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
            autoCorrectEnabled = false,
        ),
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        modifier = Modifier
            .fillMaxWidth()
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .testTag(tag),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn only while the value is empty and is not passed through
                // the visual transformation, so the password placeholder shows unmasked.
                if (value.isEmpty()) {
                    Text(placeholder, style = textStyle.copy(color = BkColor.faint))
                }
                // inner draws the editable text and cursor. It is declared after the placeholder,
                // so it draws on top of it in the Box.
                inner()
            }
        },
    )
}
