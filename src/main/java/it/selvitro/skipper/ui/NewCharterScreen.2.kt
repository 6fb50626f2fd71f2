/*
 * Builds one tappable boat tile for the picker, with the selected flag driving its colours, border
 * and trailing check. Tapping calls onSelect without a ripple, so the caller owns the selection
 * state. The thumbnail branch depends only on whether imageUrl is null.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// Part of the charter screen file: the selectable boat row shown in the
// boat picker. It draws the thumbnail or placeholder, the name, the guest
// count and a check mark when the boat is selected.
@Composable
private fun BoatPickRow(
    boat: FleetBoat,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // One shape feeds clip, background and border so their rounded corners line up; clipping first
    // also keeps the press area and children inside the corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // Modifier order matters: the clickable sits before padding, so the 10dp inset is tappable
    // too, and the selected border is 1.5dp azure against 1dp line colour otherwise.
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
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both thumbnail branches use this shape and the same 56×38dp size, so row height and text
        // position stay the same with or without an image.
        val thumbShape = RoundedCornerShape(8.dp)
        if (boat.imageUrl != null) {
            // The boat vector is shown as placeholder while loading, over a card2 background; Crop
            // fills the fixed box without letterboxing.
            AsyncImage(
                model = boat.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(width = 56.dp, height = 38.dp)
                    .clip(thumbShape)
                    .background(BkColor.card2, thumbShape),
                contentScale = ContentScale.Crop,
                placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            )
        } else {
            // With no URL, a fieldBg box with a small faint boat icon stands in for the photo.
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 38.dp)
                    .clip(thumbShape)
                    .background(BkColor.fieldBg, thumbShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.DirectionsBoat, null, modifier = Modifier.size(15.dp),
                    tint = BkColor.faint)
            }
        }
        // Weight 1 gives the text column all width left after the thumbnail and check, which lets
        // a long name ellipsize instead of pushing the check out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                boat.name,
                style = TextStyle(
                    color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Guest count is shown with a fixed suffix, for example maxGuests 8 gives "8 posti".
            Text(
                "${boat.maxGuests} posti",
                style = TextStyle(
                    color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // Unselected rows add no trailing icon, so their text column gets the extra width.
        if (selected) {
            Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp),
                tint = BkColor.azure)
        }
    }
}
