package it.selvitro.core.design

import androidx.compose.runtime.Composable

/** Status-bar icon hint; this implementation leaves the icons unchanged. */
@Composable
fun StatusBarIcons(dark: Boolean) {
}
