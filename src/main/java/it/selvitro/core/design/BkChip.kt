/*
 * Small capsules: the tone-tinted chip, a round avatar with a name's initials, and the flight and
 * train status badges, which show the delay in amber when there is one, else the status text, and
 * nothing when both are missing.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Status capsule in the colours of [tone], with an optional leading icon. */
@Composable
fun BkChip(text: String, modifier: Modifier = Modifier, tone: BkChipTone, leading: ImageVector? = null) {
    val shape = RoundedCornerShape(BkRadius.chip)
    Row(
        modifier
            .clip(shape)
            .background(tone.background)
            .border(1.dp, tone.foreground.copy(alpha = 0.22f), shape)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) Icon(leading, contentDescription = null, tint = tone.foreground, modifier = Modifier.size(12.dp))
        Text(text, style = TextStyle(color = tone.foreground, fontSize = 11.sp, fontWeight = FontWeight.Bold), maxLines = 1)
    }
}

/** Round avatar with the initials of [name]. */
@Composable
fun BkAvatar(name: String, size: Dp) {
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(Modifier.size(size).clip(CircleShape).background(BkColor.azure.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        Text(initials, style = TextStyle(color = BkColor.azure, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Black))
    }
}

/** Flight status next to the flight number. */
@Composable
fun FlightStatusBadge(status: String?, delayMinutes: Int?) = TransitStatusBadge(status, delayMinutes)

/** Train status next to the train number. */
@Composable
fun TrainStatusBadge(status: String?, delayMinutes: Int?) = TransitStatusBadge(status, delayMinutes)

@Composable
private fun TransitStatusBadge(status: String?, delayMinutes: Int?) {
    if (delayMinutes != null && delayMinutes > 0) BkChip("+$delayMinutes min", tone = BkChipTone.Amber)
    else if (!status.isNullOrBlank()) BkChip(status, tone = BkChipTone.Neutral)
}
