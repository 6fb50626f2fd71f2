/*
 * Builds the edit form for a Counterpart. Each field is held as remembered string state, seeded
 * from the existing record, or left empty when counterpart is null and a new one is being created.
 * Save and archive/restore clicks go to counterpartEditScreenSave and
 * counterpartEditScreenArchive, which receive the state holders, the api, the coroutine scope and
 * onSaved. The form itself only renders that state and routes clicks. Archiving an active
 * counterpart passes through a confirmation-dialog flag first.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDangerButton
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi

// Edit form for a supplier or an external operator: fields, save, archive/restore and the
// archive confirmation dialog.
@Composable
private fun CounterpartEditScreen(
    api: SkipperApi,
    kind: String,
    counterpart: Counterpart?,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // Only the exact literal "supplier" selects the supplier variant. Any other kind value gets
    // the external-operator placeholder and new-record title.
    val isSupplier = kind == "supplier"
    // remember has no keys, so these initial values are read from counterpart only on first
    // composition. A different counterpart passed later does not reset the fields.
    val name = remember { mutableStateOf(counterpart?.name ?: "") }
    val contact = remember { mutableStateOf(counterpart?.contact ?: "") }
    val phone = remember { mutableStateOf(counterpart?.phone ?: "") }
    val email = remember { mutableStateOf(counterpart?.email ?: "") }
    val iban = remember { mutableStateOf(counterpart?.iban ?: "") }
    // Payment terms are edited as text. For example, 30 becomes "30" and null becomes an empty
    // field, and this form never parses the value back to a number.
    val days = remember { mutableStateOf(counterpart?.paymentTermsDays?.toString() ?: "") }
    val notes = remember { mutableStateOf(counterpart?.notes ?: "") }
    // isSaving blocks Save, error holds the message shown under the fields, and confirmArchive
    // controls whether the archive dialog is visible.
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmArchive = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The insets are applied by hand. The status-bar height pads the outer column, and the
    // navigation-bar height is added to the bottom padding of the scroll content.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The title uses the stored name, not name.value, so it does not change while the user types.
    val title = counterpart?.name ?: if (isSupplier) "Nuovo fornitore" else "Nuovo operatore esterno"
    Column(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .padding(top = topInset)
    ) {
        BkAppBar(title, onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        // imePadding sits inside the scrolling column so the open keyboard shrinks the scrollable
        // area instead of covering the lower fields.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 18.dp)
                .padding(top = 14.dp, bottom = 24.dp + bottomInset),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BkField("Nome") {
                ExtTextField(
                    name.value,
                    { name.value = it },
                    if (isSupplier) "Es. Hotel Sole, Agenzia Capri Tour" else "Es. Mare Blu Charter",
                )
            }
            BkField("Referente") {
                ExtTextField(contact.value, { contact.value = it }, "Nome del referente")
            }
            BkField("Telefono") {
                ExtTextField(phone.value, { phone.value = it }, "+39 \u2026", KeyboardType.Phone)
            }
            BkField("Email") {
                ExtTextField(email.value, { email.value = it }, "facoltativa", KeyboardType.Email)
            }
            BkField("IBAN") {
                ExtTextField(iban.value, { iban.value = it }, "facoltativo")
            }
            BkField("Giorni di pagamento") {
                // KeyboardType.Number only picks the keyboard; pasted or typed non-digit text is
                // still accepted into days.
                ExtTextField(days.value, { days.value = it }, "Es. 30", KeyboardType.Number)
            }
            BkField("Note") {
                ExtTextField(notes.value, { notes.value = it }, "Note interne", singleLine = false)
            }
            error.value?.let {
                Text(
                    it,
                    style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            // Save is enabled only when the name is non-blank and no save is running. The 0.6
            // alpha depends only on a blank name, so a running save does not dim the button.
            BkPrimaryButton(
                "Salva",
                {
                    counterpartEditScreenSave(
                        scope, days, error, isSaving, counterpart, api, onSaved, isSupplier, kind,
                        name, contact, phone, email, iban, notes,
                    )
                },
                Modifier.alpha(if (name.value.isNotBlank()) 1f else 0.6f),
                isSaving.value,
                name.value.isNotBlank() && !isSaving.value,
            )
            // Archive and restore exist only for a stored counterpart, so a new record shows just
            // Save.
            if (counterpart != null) {
                if (counterpart.archived) {
                    // An archived counterpart can be restored directly, without confirmation.
                    BkGhostButton("Ripristina", {
                        counterpartEditScreenArchive(counterpart, scope, isSaving, api, onSaved, error, true)
                    })
                } else {
                    BkDangerButton("Archivia", { confirmArchive.value = true })
                }
            }
            // Under spacedBy(12.dp), this zero-width spacer adds one more 12dp gap after the last
            // button.
            Spacer(Modifier.width(0.dp))
        }
    }
    // The dialog is declared outside the columns and appears whenever the flag is true. Confirming
    // clears the flag before archiving with false; cancelling or dismissing only clears it.
    if (confirmArchive.value) {
        AlertDialog(
            onDismissRequest = { confirmArchive.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmArchive.value = false
                    counterpartEditScreenArchive(counterpart, scope, isSaving, api, onSaved, error, false)
                }) { Text("Archivia") }
            },
            dismissButton = {
                TextButton(onClick = { confirmArchive.value = false }) { Text("Annulla") }
            },
            title = { Text("Archiviare la controparte?") },
            text = { Text("La controparte verrà archiviata.") },
        )
    }
}
