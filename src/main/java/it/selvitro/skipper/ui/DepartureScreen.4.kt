/*
 * Renders a card showing how full a departure is: a fill label, a progress bar, seat tiles and,
 * when there are bookings, a legend. The tiles come from seatGroups, built from each booking's
 * guest count and the seat limit. Each group is coloured by its position in the palette, and the
 * legend uses the same index-to-colour rule, so tiles and names match by order. Every sell action,
 * whether a tap on a tile or the button, calls the one onFreeSeat callback.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.seatGroups

// Seat-occupancy card for a departure.
@Composable
private fun SeatsCard(detail: DepartureDetail, onFreeSeat: () -> Unit = {}) {
    BkCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BkLabel("Riempimento ${detail.seatsTaken}/${detail.seatsMax}")
            // The fraction is kept as a lambda remembered per detail, so it is rebuilt only when a
            // different detail arrives, and it is passed to the indicator's lambda-based progress
            // parameter.
            val progress = remember(detail) {
                {
                    // A zero or negative seat limit gives 0 instead of dividing by zero.
                    // Overbooking is clamped, so 12 taken of 10 shows a full bar, while 7 of 10
                    // gives 0.7.
                    if (detail.seatsMax > 0) (detail.seatsTaken.toFloat() / detail.seatsMax).coerceIn(0f, 1f) else 0f
                }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = BkColor.teal,
                trackColor = BkColor.fieldBg,
            )
            // Seat boxes grouped by booking.
            val groups = seatGroups(detail.bookings.map { it.guests }, detail.seatsMax)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                groups.forEachIndexed { gi, grp ->
                    val col = SEAT_GROUP_PALETTE[gi % SEAT_GROUP_PALETTE.size]
                    for (si in 0 until grp.seats) {
                        // Only the final tile of a group that reports free seats is marked. It
                        // becomes tappable and shows a small plus badge, while the other occupied
                        // tiles ignore taps.
                        val last = si == grp.seats - 1 && grp.free > 0
                        Box(
                            Modifier.size(28.dp).clip(RoundedCornerShape(7.dp))
                                .background(col.copy(alpha = 0.12f))
                                .then(
                                    if (last) Modifier.clickable(onClickLabel = "Vendi l'ultimo posto", onClick = onFreeSeat)
                                    else Modifier,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            SeatBoat(col, 14.dp)
                            if (last) {
                                Icon(Icons.Filled.Add, null, tint = col, modifier = Modifier.size(11.dp).align(Alignment.BottomEnd))
                            }
                        }
                    }
                }
                // One uncoloured tile is drawn for each free seat, summed over all groups, and
                // each tile calls onFreeSeat. The first tile gets the single-seat label and the
                // rest get the plural label, whose count comes from detail rather than from the
                // groups.
                for (i in 0 until groups.sumOf { it.free }) {
                    // Empty seat: tap to sell one.
                    Box(
                        Modifier.size(28.dp).clip(RoundedCornerShape(7.dp))
                            .clickable(onClickLabel = if (i == 0) "Vendi l'ultimo posto" else "Vendi posti (${detail.seatsMax - detail.seatsTaken} liberi)", onClick = onFreeSeat),
                        contentAlignment = Alignment.Center,
                    ) { SeatBoat(null, 14.dp) }
                }
            }
            // Button to sell the remaining free seats.
            val free = (detail.seatsMax - detail.seatsTaken).coerceAtLeast(0)
            // The remaining count is clamped at zero, so an overbooked departure hides the button.
            // With 7 of 10 taken it reads "Vendi posti (3 liberi)", and with exactly one seat left
            // it switches to the singular text.
            if (free > 0) {
                BkGhostButton(
                    text = if (free == 1) "Vendi l'ultimo posto" else "Vendi posti ($free liberi)",
                    onClick = onFreeSeat,
                    icon = Icons.Filled.Add,
                )
            }
            // The legend appears only when there is at least one booking, so an empty departure
            // shows just the bar and the tiles.
            if (detail.bookings.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    detail.bookings.forEachIndexed { i, b ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SeatBoat(SEAT_GROUP_PALETTE[i % SEAT_GROUP_PALETTE.size], 14.dp)
                            // A booking without a name falls back to a generic guest label, and
                            // the seat word is singular only for exactly one guest.
                            val guestName = b.guestName ?: "Ospite"
                            Text(
                                "$guestName · ${b.guests} ${if (b.guests == 1) "posto" else "posti"}",
                                style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This closing entry uses the same null colour as the free-seat tiles, so
                        // it labels them.
                        SeatBoat(null, 14.dp)
                        Text(
                            "Libero",
                            style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}
