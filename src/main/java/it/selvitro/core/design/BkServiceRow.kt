/*
 * Renders one transport service as a timeline row: a narrow gutter with the slot time and a
 * coloured dot over a fading vertical line, next to a card with the supplier badge, route, guest,
 * meta icons and a driver and balance footer. BkServiceTimelineRow derives one accent colour from
 * the driver and balance fields and gives it only to the gutter, while the card helpers read the
 * same BkServiceRowData directly. The outer row is sized to its intrinsic minimum height, so the
 * gutter's fillMaxHeight and its weighted line stretch to the card's height. Empty or null
 * optional fields hide their element, while a null time, pickup or dropoff shows a dash.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CardTravel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

// ════════════════════════════════════════════════════════════════════════════════════════════
//  BkServiceRow — riga servizio a timeline.
//
//  Struttura:
//    [badge fornitore]
//    Headline:  pickup → dropoff (oppure route dedicata + indirizzi)
//    Guest:     nome passeggero su riga separata
//    Meta:      👥 N pax · 🧳 bagagli · ✈ volo / treno · tipo veicolo
//    Footer:    avatar autista · stato saldo/incassata
//    Gutter:    HH:MM timestamp + dot colorato sulla timeline
// ════════════════════════════════════════════════════════════════════════════════════════════

/**
 * Badge fornitore — capsule accento compatto con un icon `Business` davanti. Usa l'accent
 * (azzurro) come background al 10% e come colore di icona e testo.
 */
@Composable
fun BkSupplierBadge(name: String, modifier: Modifier = Modifier) {
    // Clip comes before background so the 10% tint takes the capsule shape, and padding comes
    // after it so the tint also covers the space around the icon and the name.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(BkColor.azure.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Business,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = BkColor.azure,
        )
        // Long supplier names are cut to one ellipsized line, so the badge stays a single-line
        // capsule.
        Text(
            name,
            style = TextStyle(color = BkColor.azure, fontSize = 10.5.sp, fontWeight = FontWeight.Black, letterSpacing = 0.3.sp),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Riga guest — riga compatta `Person` + nome. Va *sotto* la headline route ma sopra la riga meta
 * (👥/🧳/✈). Non mostra nulla quando il guest name manca.
 */
@Composable
fun BkGuestLine(service: BkServiceRowData, modifier: Modifier = Modifier, size: Dp = 13.dp) {
    val guest = service.guestName
    // Returning before any layout means a missing or empty name emits no child at all, so the
    // parent column adds no spacing for an empty slot.
    if (guest.isNullOrEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle and icon both scale from size: with the default 13dp the circle is 21dp and
        // the icon is 9dp.
        Box(
            modifier = Modifier
                .size(size + 8.dp)
                .clip(CircleShape)
                .background(BkColor.azure.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(size - 4.dp), tint = BkColor.azure)
        }
        // The text size reuses the dp number as sp, so 13dp gives 13sp and the name scales with
        // the same parameter as the circle.
        Text(
            guest,
            style = TextStyle(color = BkColor.ink, fontSize = size.value.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Riga servizio principale — timeline a due colonne:
 *  - GUTTER (46dp): timestamp HH:MM in cima, dot colorato sulla linea
 *  - CARD:   `TimelineCard` con [Supplier badge · Headline route · Guest · Meta · Footer]
 *
 * L'accent del dot e della linea riflette lo stato del servizio:
 *  danger = senza autista, ok = saldo incassato, azzurro = altrimenti.
 */
@Composable
fun BkServiceTimelineRow(
    service: BkServiceRowData,
    modifier: Modifier = Modifier,
) {
    // Order matters: a missing driver wins over everything, so a collected service without a
    // driver still shows danger; ok needs both a driver and isBalanceCollected, and every other
    // case falls back to azure.
    val accent: Color =
        if (service.assignedDriverName.isNullOrEmpty()) BkColor.danger
        else if (service.isBalanceCollected) BkColor.ok
        else BkColor.azure

    // IntrinsicSize.Min makes the row as tall as its children's minimum height, which gives the
    // gutter's fillMaxHeight and the line's weight a bounded height to fill.
    Row(
        modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the gutter takes the accent; the card uses fixed colours, and DriverBadge repeats
        // the driver check on its own.
        TimelineGutter(time = service.slotTime, accent = accent)
        TimelineCard(service = service)
    }
}

// ── GUTTER: timestamp + dot e linea della timeline ─────────────────────────────
@Composable
private fun TimelineGutter(time: String?, accent: Color) {
    // The fixed 46dp width makes every card start at the same x position, and the 14dp top padding
    // matches the card's inner padding so the time sits level with the card's first content.
    Column(
        modifier = Modifier
            .width(46.dp)
            .fillMaxHeight()
            .padding(top = 14.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null slot time prints a dash, so the text line is still laid out and the dot below it
        // stays in the same place.
        Text(
            time ?: "—",
            style = BkType.numberStyle(14.sp, FontWeight.Black).copy(color = BkColor.ink),
        )
        // Dot colorato con alone, seguito dalla linea della timeline
        Column(
            modifier = Modifier.padding(start = 3.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The shadow is applied before the clip and with clip = false, so the 55% accent glow
            // spreads outside the 7dp circle and is not cut off by it.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .shadow(elevation = 5.dp, shape = CircleShape, clip = false,
                        ambientColor = accent.copy(alpha = 0.55f), spotColor = accent.copy(alpha = 0.55f))
                    .clip(CircleShape)
                    .background(accent)
            )
            // Linea verticale che fila giù (espande per riempire lo spazio rimanente)
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .weight(1f)
                    .background(
                        Brush.verticalGradient(
                            listOf(accent.copy(alpha = 0.45f), accent.copy(alpha = 0.03f)),
                        )
                    )
            )
        }
    }
}

// ── CARD a destra del gutter: la card in cui risiedono route/guest/meta/footer ──
@Composable
private fun RowScope.TimelineCard(service: BkServiceRowData) {
    // The same shape is used for clipping and for the border, so the 1dp outline follows the
    // clipped corners.
    val cardShape = RoundedCornerShape(BkRadius.card)
    // weight(1f) is why this is a RowScope extension: the card takes all the width left after the
    // 46dp gutter and the 12dp gap.
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(cardShape)
            .background(Brush.verticalGradient(listOf(BkColor.card2.copy(alpha = 0.85f), BkColor.card)))
            .border(1.dp, BkColor.line2, cardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 1) Supplier badge in cima (chip accent compatto)
        service.supplier?.takeIf { it.isNotEmpty() }?.let { BkSupplierBadge(it) }

        // 2) Headline route + chevron
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The headline takes the leftover width, so the chevron is always pushed to the right
            // edge and a long route ellipsizes instead of pushing it out.
            RouteHeadline(
                route = service.routeLabel,
                from = service.fromLabel,
                to = service.toLabel,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = BkColor.faint)
        }
        // Guest su riga separata dalla route, mai a capo
        BkGuestLine(service = service)

        // 3) Meta icon line: pax · bagagli · volo · treno · veicolo, no separators
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The passenger count is always shown, even when it is zero.
            MetaItem(Icons.Filled.People, "${service.pax} pax")
            service.luggage?.takeIf { it.isNotEmpty() }?.let { MetaItem(Icons.Filled.CardTravel, it) }
            val flight = service.flightNumber
            // Flight and train exclude each other: a train number is shown only when there is no
            // flight number, so a service with both shows just the flight and its status badge.
            if (!flight.isNullOrEmpty()) {
                MetaItem(Icons.Filled.Flight, flight)
                FlightStatusBadge(service.flightStatus, service.flightDelayMinutes)
            } else {
                val train = service.trainNumber
                if (!train.isNullOrEmpty()) {
                    MetaItem(Icons.Filled.Train, train)
                    TrainStatusBadge(service.trainStatus, service.trainDelayMinutes)
                }
            }
            val vehicleType = service.vehicleType
            // Only the first character is uppercased and the rest is kept as is, so "van" becomes
            // "Van"; an empty type gives an empty label, and the car icon is then shown with no
            // text.
            val label = if (vehicleType.isNotEmpty()) vehicleType[0].uppercase() + vehicleType.substring(1) else vehicleType
            MetaItem(Icons.Filled.DirectionsCar, label)
        }

        // 4) Divider sottile
        Box(Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))

        // 5) Footer: avatar autista · status saldo
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // With no driver this shows the danger chip, which matches the danger accent chosen
            // for the gutter.
            DriverBadge(service.assignedDriverName)
            // The weighted spacer pushes the status chip to the right edge, whatever the width of
            // the driver's name.
            Spacer(Modifier.weight(1f))
            StatusChip(service)
        }
    }
}

// ── ROUTE HEADLINE "Pickup → Dropoff" + sublabel indirizzi ───────────────────
@Composable
fun RouteHeadline(
    route: String?, from: String?, to: String?,
    modifier: Modifier = Modifier,
    headlineSize: TextUnit = 14.sp,
    sublineSize: TextUnit = 12.sp,
) {
    // The from→to text is built once and used either as the main headline or as the subline; a
    // null end shows a dash, so from "Roma" with a null to gives "Roma  →  —", with only the arrow
    // in azure.
    val headline = buildAnnotatedString {
        append(from ?: "—")
        withStyle(SpanStyle(color = BkColor.azure)) { append("  →  ") }
        append(to ?: "—")
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // An empty route counts as missing, and the pickup and dropoff pair is then promoted to
        // bold ink at headline size.
        if (!route.isNullOrEmpty()) {
            // With a route label, the route takes one bold line and the from→to pair drops to a
            // muted subline of up to two lines.
            Text(route, style = TextStyle(color = BkColor.ink, fontSize = headlineSize, fontWeight = FontWeight.Bold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(headline, style = TextStyle(color = BkColor.muted, fontSize = sublineSize, fontWeight = FontWeight.Medium),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        } else {
            Text(headline, style = TextStyle(color = BkColor.ink, fontSize = headlineSize, fontWeight = FontWeight.Bold),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun MetaItem(icon: ImageVector, text: String) {
    // Each meta entry is a 10dp faint icon and one ellipsized line of muted text; the parent row
    // separates entries only with 14dp gaps.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.5.dp)) {
        Icon(icon, null, Modifier.size(10.dp), tint = BkColor.faint)
        Text(text, style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun DriverBadge(name: String?) {
    if (name.isNullOrEmpty()) {
        BkChip("DA ASSEGNARE", tone = BkChipTone.Danger)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            BkAvatar(name = name, size = 22.dp)
            Text(name, style = TextStyle(color = BkColor.ink, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun StatusChip(service: BkServiceRowData) {
    // A collected balance wins over any amount still set; otherwise only a positive amount shows
    // the amber chip, and a null, zero or negative balance shows nothing.
    if (service.isBalanceCollected) {
        BkChip("Incassata", tone = BkChipTone.Ok, leading = Icons.Filled.Check)
    } else if ((service.balanceAmount ?: 0.0) > 0) {
        BkChip("Saldo ${formatEurCurrency(service.balanceAmount ?: 0.0)}",
            tone = BkChipTone.Amber)
    }
}

// Importo in euro con formato italiano; niente decimali per importi interi
private fun formatEurCurrency(value: Double): String {
    // A new formatter is made on every call, so the per-value fraction setting below never carries
    // over to another call.
    val formatter = NumberFormat.getCurrencyInstance(Locale.ITALY)
    // The currency is set to EUR explicitly instead of relying on the locale's default currency.
    formatter.currency = Currency.getInstance("EUR")
    // value % 1.0 is zero only for whole amounts: 45.0 is printed without decimals, while 45.5
    // keeps two decimals, because the limit of 2 leaves the currency's minimum of two digits in
    // place; values with more decimals are rounded to two.
    formatter.maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
    return formatter.format(value)
}
