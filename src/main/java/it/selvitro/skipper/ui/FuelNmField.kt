/*
 * Text field bound to nmField that also marks nmTouched whenever the user edits it.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FuelNmField(nmField: MutableState<String>, nmTouched: MutableState<Boolean>) {
    // This lambda sets nmTouched only on typing here; writes to nmField from elsewhere leave it
    // unchanged.
    ExtTextField(
        value = nmField.value,
        onChange = remember { { v: String -> nmField.value = v; nmTouched.value = true } },
        placeholder = "—",
    )
}
