/*
 * Draws one stepper field for the edit screen. The caller owns the value: it passes the display
 * text in and gets taps back through onMinus and onPlus. Nothing here holds state, so the shown
 * text changes only when the caller recomposes with a new valueText.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// A bordered row with a label, a value text and minus and plus buttons.

@Composable
private fun ExtStepperRow(
    label: String,
    valueText: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    // Background and border use the same RoundedCornerShape(BkRadius.field), so the fill and the
    // outline share corners. Padding comes last, so it insets the content inside the drawn border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all the width left after the two 32dp buttons and the 10dp
        // spacer. That pushes the buttons to the right edge, and long text wraps instead of
        // crowding them out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BkLabel(label)
            Text(
                valueText,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // clip comes before background, so the card fill takes the 10dp rounded shape. A tap only
        // calls onMinus; any lower bound on the value must be enforced by the caller.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onMinus),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 15dp, centred in the 32dp box, so the whole box is the tap target, not
            // just the glyph.
            Icon(
                Icons.Filled.Remove,
                contentDescription = null,
                tint = BkColor.ink,
                modifier = Modifier.size(15.dp),
            )
        }
        Spacer(Modifier.size(10.dp))
        // Mirrors the minus box but calls onPlus. Keep size, shape and border in step with it so
        // the pair stays symmetric.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onPlus),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                tint = BkColor.ink,
                modifier = Modifier.size(15.dp),
            )
        }
    }
}
