/*
 * Renders one counterpart as a full-width card row: a circular icon chosen by supplier status, the
 * name with an optional archived chip, a line of optional details and a trailing chevron. The
 * whole card passes taps to the caller's callback.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// Draws a single counterpart as a tappable card:
// the avatar, name, details and a trailing chevron.
@Composable
private fun CounterpartCard(c: Counterpart, onOpen: () -> Unit) {
    // Archived counterparts stay tappable but are drawn at 60% opacity. The click modifier sits on
    // the full-width card, so a tap anywhere opens the counterpart, with no ripple.
    BkCard(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (c.archived) 0.6f else 1f)
            .bkNoRippleClickable(onOpen),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar: azzurro per i fornitori, verde acqua per gli altri
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (c.isSupplier) BkColor.azure.copy(alpha = 0.1f) else BkColor.tealBg),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description marks the icon as decorative, because the name text
                // already identifies the counterpart.
                Icon(
                    if (c.isSupplier) Icons.Filled.Business else Icons.Filled.Groups,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (c.isSupplier) BkColor.azure2 else BkColor.teal,
                )
            }

            // The weight of 1 makes this column fill the space between the fixed 38dp avatar and
            // the chevron. Long text is then cut with an ellipsis instead of pushing the chevron
            // off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name is kept to one line and ends with an ellipsis when it is too long.
                    Text(
                        c.name,
                        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (c.archived) {
                        BkChip("Archiviato", tone = BkChipTone.Neutral)
                    }
                }
                // Builds the detail line from the contact, phone and payment terms, dropping nulls
                // and empty strings. For example, contact "", phone "0123" and terms 30 give "0123
                // · 30 gg". Terms of 0 still show "0 gg", because only null terms are dropped.
                val meta = listOf(c.contact, c.phone, c.paymentTermsDays?.let { "$it gg" })
                    .filterNotNull()
                    .filter { it.isNotEmpty() }
                // When all three details are missing or empty, the second line is left out and the
                // card shrinks to the name row.
                if (meta.isNotEmpty()) {
                    Text(
                        meta.joinToString(" · "),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The chevron has no content description and only hints that the card opens a detail
            // view.
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(14.dp), tint = BkColor.faint)
        }
    }
}
