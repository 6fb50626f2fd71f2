/*
 * A click modifier that draws no ripple or other press indication, for cards and rows that are
 * tappable as a whole.
 */
package it.selvitro.skipper.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/** Makes the element clickable with no ripple. */
fun Modifier.bkNoRippleClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
