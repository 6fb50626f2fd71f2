/*
 * Hands url to the platform URI handler, then calls onBack, and draws nothing itself.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalUriHandler

/**
 * Opens [url] through [LocalUriHandler] and then hands control back via [onBack],
 * once per url.
 */
@Composable
fun WebPageScreen(url: String, onBack: () -> Unit) {
  val uriHandler = LocalUriHandler.current
  val currentOnBack = rememberUpdatedState(onBack)
  // Keyed on url, so recompositions don't reopen it. The updated-state holder makes sure the
  // latest onBack is called.
  LaunchedEffect(url) {
    uriHandler.openUri(url)
    currentOnBack.value()
  }
}
