/*
 * Text field bound to the lpnm state that writes each edit straight back into it.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun FuelLpnmField(lpnmField: MutableState<String>) {
    // remember keeps one lambda across recompositions, and that lambda captures the lpnmField
    // passed in first.
    FuelTextField(value = lpnmField.value, onChange = remember { { v: String -> lpnmField.value = v } }, placeholder = "Es. 1,8")
}
