/*
 * Renders one fleet boat as a tappable Compose card: a top row with the thumbnail and a summary,
 * then the boat's private price list for each format, then a hint line. A tap on the card calls
 * onOpen, and a tap on the booking-mode chip calls onTapMode; both use bkNoRippleClickable. Text
 * comes from boatStatusLabel, bookingModeLabel and euro, while colours and type come from BkColor
 * and BkType.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/**
 * Card for one fleet boat: photo or placeholder, name, status, seats and net price,
 * booking mode chip and the private price list for each format.
 */
@Composable
private fun BoatCard(b: FleetBoat, onOpen: () -> Unit, onTapMode: () -> Unit) {
    // The clickable modifier is set on the whole card, so a tap anywhere that the mode chip does
    // not handle opens the boat.
    BkCard(
        modifier = bkNoRippleClickable(Modifier.fillMaxWidth(), onOpen),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val thumbShape = RoundedCornerShape(10.dp)
                // A null imageUrl draws a static boat icon in a box. Otherwise AsyncImage loads
                // the URL and shows the same icon while it loads. Both branches use the same 84×56
                // size, so the text column beside them does not move.
                if (b.imageUrl != null) {
                    // The image is clipped before the background is drawn, so both follow the
                    // rounded corners. Crop fills the whole frame whatever the photo's aspect
                    // ratio.
                    AsyncImage(
                        model = b.imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 84.dp, height = 56.dp)
                            .clip(thumbShape)
                            .background(BkColor.card2, thumbShape),
                        contentScale = ContentScale.Crop,
                        placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(width = 84.dp, height = 56.dp)
                            .clip(thumbShape)
                            .background(BkColor.fieldBg, thumbShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.DirectionsBoat, contentDescription = null, tint = BkColor.faint, modifier = Modifier.size(20.dp))
                    }
                }
                // weight(1f) gives this column all the row width left after the fixed-size
                // thumbnail.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f, fill = false) lets a long name shrink and end in an ellipsis
                        // so the status chip stays visible. A short name keeps only its own width.
                        Text(b.name, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Black), modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Only the exact string "published" gets the Ok tone. Any other status,
                        // including an unknown one, is shown as Amber.
                        BkChip(boatStatusLabel(b.status), tone = if (b.status == "published") BkChipTone.Ok else BkChipTone.Amber)
                    }
                    // listOfNotNull drops the price part when netPricePerSeat is null. For
                    // example, 8 seats with no price gives "8 posti" with no trailing separator.
                    // With a price, the two parts are joined by " · ".
                    Text(
                        listOfNotNull(
                            "${b.maxGuests} posti",
                            b.netPricePerSeat?.let { "${euro(it)}/posto netto" },
                        ).joinToString(" · "),
                        style = TextStyle(
                            color = BkColor.muted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // This Box is nested inside the card's clickable and carries its own handler.
                    // The inner clickable takes the tap, so tapping the chip calls onTapMode and
                    // not onOpen.
                    Box(modifier = bkNoRippleClickable(Modifier, onTapMode)) {
                        BkChip(
                            bookingModeLabel(b.bookingMode),
                            tone = if (b.bookingMode == "private") BkChipTone.Azure else BkChipTone.Ok,
                        )
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BkLabel("Listino privata")
                // A divider is drawn only before items after the first, so n formats get n−1
                // lines. An empty list shows just the label.
                b.formats.forEachIndexed { i, f ->
                    if (i > 0) Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(f.label, style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold))
                            Text("${f.start} – ${f.end}", style = TextStyle(color = BkColor.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
                        }
                        // A null price shows "manca a listino" in smaller amber text instead of
                        // the number style, so unpriced formats stand out.
                        Text(
                            f.price?.let { euro(it) } ?: "manca a listino",
                            style = if (f.price != null) BkType.numberStyle(13.5.sp).copy(color = BkColor.ink) else androidx.compose.ui.text.TextStyle(color = BkColor.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }

            // This fixed hint sits at the bottom of every card.
            Text("Tocca per aprire la scheda: foto, prezzi, fasce, documenti.", style = TextStyle(color = BkColor.faint, fontSize = 11.5.sp, fontWeight = FontWeight.Medium))
        }
    }
}
