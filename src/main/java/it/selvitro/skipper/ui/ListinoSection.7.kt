/*
 * Draws a small on/off switch: a pill-shaped track colored by isOn, with a white round knob that
 * slides between its ends. The caller owns the state, since a tap only calls onClick and the knob
 * moves once a new isOn arrives.
 */
package it.selvitro.skipper.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.ui.components.bkNoRippleClickable

@Composable
private fun ListinoSwitch(
    isOn: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Knob travel is derived from the track: 34dp minus 2dp padding per side leaves 30dp, and 30
    // minus the 16dp knob gives 14dp, so the knob sits flush at either end.
    val knob by animateDpAsState(if (isOn) 14.dp else 0.dp, label = "listino-switch")
    // The 40x36dp outer box is larger than the visible 34x20dp track, widening the tap area.
    Box(
        modifier = modifier
            .size(40.dp, 36.dp)
            .semantics(mergeDescendants = false) {
                // Gives accessibility services a switch role and its on/off state.
                role = Role.Switch
                toggleableState = ToggleableState(isOn)
            }
            .bkNoRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp, 20.dp)
                .clip(CircleShape)
                .background(
                    if (isOn) BkColor.azure2 else SkipperColor.SwitchOff,
                    CircleShape,
                )
                .padding(2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .offset(x = knob)
                    .size(16.dp)
                    .shadow(1.dp, CircleShape)
                    .background(Color.White, CircleShape),
            )
        }
    }
}
