/*
 * Wraps SettingsTextField as a port-name input backed by state that the caller owns.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PortFieldText(portHolder: MutableState<String>) {
    SettingsTextField(
        value = portHolder.value,
        onValueChange = { portHolder.value = it },
        placeholder = "Es. Marina di Amalfi",
    )
}
