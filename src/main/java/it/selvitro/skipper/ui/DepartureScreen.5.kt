/*
 * Builds the departure's bookings card. It shows a count header and an empty-state message when
 * there are no bookings, otherwise one row per booking with a divider between rows. Each row gets
 * a seat-group color picked by its position in the list, and SeatBoat draws a seat as a boat icon.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.outlined.Sailing as SailingOutlined
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi

/** Boat icon for a seat: filled in the given color when taken, outlined in the
 *  line color when free. */
@Composable
private fun SeatBoat(color: Color?, size: Dp = 22.dp) {
    // The null contentDescription makes the icon decorative, so screen readers skip it.
    Icon(
        imageVector = if (color != null) Icons.Filled.Sailing else Icons.Outlined.SailingOutlined,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = color ?: BkColor.line2
    )
}

// ─── Bookings card ──────────────────────────────────────────────────────────

@Composable
private fun BookingsCard(
    api: SkipperApi,
    bookings: List<DepartureBooking>,
    onOpen: (DepartureBooking) -> Unit
) {
    BkCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only exactly one booking uses the singular, so an empty list reads "0 prenotazioni".
            BkLabel(if (bookings.size == 1) "1 prenotazione" else "${bookings.size} prenotazioni")
            if (bookings.isEmpty()) {
                Text("Nessun ospite a bordo, per ora.",
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
            // The divider is skipped at index 0, so it only appears between rows. With a
            // four-color palette, the fifth booking (index 4) reuses the first color. An empty
            // palette would make the modulo throw.
            bookings.forEachIndexed { i, b ->
                if (i > 0) HorizontalDivider(thickness = 1.dp, color = BkColor.line)
                // Per-booking seat-group color, cycling through the palette.
                val gridColor = SEAT_GROUP_PALETTE[i % SEAT_GROUP_PALETTE.size]
                // The lambda ties the row's no-argument callback to this booking, so onOpen always
                // receives the tapped one.
                BkBookingRow(api = api, b = b, gridColor = gridColor, onOpen = { onOpen(b) })
            }
        }
    }
}
