/*
 * Formats euro amounts for display and draws one tappable boat row in a list of fleet boats. The
 * plain-euro helper shows a whole value such as 12.0 as "12" with no locale formatting, and 12.5
 * as "12,50" with the Italian comma. The row holds no state: the caller passes whether the boat is
 * selected and reacts to the tap through the callback.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsBoat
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
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.util.Locale

/** Formats a euro amount: whole numbers without decimals, others with two (Italian locale). */
fun plainEuro(value: Double): String =
    if (value % 1.0 == 0.0) "${value.toLong()}" else "%.2f".format(Locale.ITALY, value)

/** Selectable boat row: a boat icon, the boat name and a check when chosen, with a highlighted border. */
@Composable
private fun ExtBoatRow(boat: FleetBoat, selected: Boolean, onSelect: () -> Unit) {
    // One shape feeds clip, background and border, so the fill, outline and tap area all share the
    // same rounded corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // Padding comes after the click modifier, so the padded margin also takes taps. A selected row
    // gets a second card colour and a thicker azure border, 1.5 dp instead of 1 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line,
                shape,
            )
            .bkNoRippleClickable(onSelect)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Passing null as the content description marks the icon as decorative; the boat name
        // gives the row its meaning.
        Icon(
            Icons.Filled.DirectionsBoat,
            null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) BkColor.azure else BkColor.faint,
        )
        // The weight takes all free width, which pushes the check icon to the far edge.
        Text(
            text = boat.name,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // An unselected row has no check icon, so the name can use that space.
        if (selected) {
            Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = BkColor.azure)
        }
    }
}
