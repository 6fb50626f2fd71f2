/*
 * Renders a guest-count stepper for a charter form as a bordered row: a label with the current
 * count on the left, then a minus and a plus button. It keeps no state of its own and only reports
 * the proposed new count through onChange. The caller must pass that value back as guests for the
 * shown number to change.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkRadius

/** Guest stepper: [count (max N)] − + on a bordered field. Plus capped to maxGuests when it is positive. */
@Composable
private fun GuestsStepper(guests: Int, maxGuests: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label column take all leftover width, which pushes both buttons to
        // the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BkLabel("Passeggeri")
            // For example, guests 3 with maxGuests 6 shows "3 (max 6)", while a maxGuests of 0 or
            // below shows just "3".
            Text("$guests${if (maxGuests > 0) " (max $maxGuests)" else ""}",
                style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
        // enabled is false once guests reaches 1, so a press here asks for no less than zero
        // through this path only when guests is above 1.
        StepperButton(Icons.Filled.Remove, enabled = guests > 1) { onChange(guests - 1) }
        Spacer(Modifier.size(10.dp))
        // A maxGuests of 0 or below counts as no limit; with maxGuests 6, guests 5 can step to 6,
        // and at 6 enabled turns false.
        StepperButton(Icons.Filled.Add, enabled = maxGuests <= 0 || guests < maxGuests) { onChange(guests + 1) }
    }
}
