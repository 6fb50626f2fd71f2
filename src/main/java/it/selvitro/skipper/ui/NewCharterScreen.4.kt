/*
 * A private building block for the charter form: a round icon button used by steppers. When
 * disabled, the button gets no click modifier at all. It takes its colours from BkColor. (The
 * form's text field is the shared ExtTextField.)
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/** Round stepper button; dimmed and not clickable when disabled. */
@Composable
 private fun StepperButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // Clip comes before background and border, so both are drawn inside the circle. The click
    // modifier is added last through then, so a disabled button has none.
    Box(
        modifier = Modifier
            .size(30.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line2, CircleShape)
            .then(if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The null content description leaves the icon unlabelled. The tint stays ink in both
        // states, so the dimmed look comes only from the 0.4 alpha.
        Icon(icon, null, Modifier.size(14.dp), tint = BkColor.ink)
    }
}
