/*
 * Renders one departure as a Compose card: a header row with a boat thumbnail, the title, the boat
 * name and capacity, and a date, time and duration line, then an optional weather strip below it.
 * The caller passes in everything it shows, a DepartureDetail plus a nullable WeatherHour with its
 * assessment text and a failure flag, and the card keeps no state of its own. When weather data is
 * missing because loading failed, the strip shows fallback text and a faint icon, and the
 * assessment pill appears only when an hour exists.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.WeatherHour

// The TourCard composable lays out one departure with its boat image, times and weather line.
@Composable
private fun TourCard(
    detail: DepartureDetail,
    weatherHour: WeatherHour?,
    weatherAssessment: String,
    weatherFailed: Boolean,
) {
    BkCard(Modifier.fillMaxWidth()) {
        Column {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // One shape serves both clip and background, so the image and the fallback box
                // have the same rounded corners.
                val thumb = RoundedCornerShape(10.dp)
                // Both branches use the same 72×48 size, so the header row keeps its layout
                // whether or not the boat has an image URL.
                if (detail.boat.imageUrl != null) {
                    AsyncImage(
                        model = detail.boat.imageUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
                        modifier = Modifier.size(72.dp, 48.dp)
                            .clip(thumb).background(BkColor.card2, thumb),
                    )
                } else {
                    Box(
                        Modifier.size(72.dp, 48.dp).clip(thumb).background(BkColor.card2, thumb),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.DirectionsBoat, null,
                            tint = BkColor.faint, modifier = Modifier.size(18.dp))
                    }
                }
                // weight(1f) gives the text column all the width left beside the fixed thumbnail,
                // so long titles wrap and then ellipsize within that space.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(detail.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = TextStyle(color = BkColor.ink, fontSize = 16.sp,
                            fontWeight = FontWeight.Black))
                    Text("${detail.boat.name} · ${detail.boat.maxGuests} posti",
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Schedule, null,
                            tint = BkColor.faint, modifier = Modifier.size(11.dp))
                        // The list is built before joining, so optional parts that are absent
                        // leave no stray " · " separators. The date always comes first.
                        Text(
                            buildList {
                                add(humanDate(detail.date))
                                detail.departureTime?.let { add(it) }
                                // A null, zero or negative duration is dropped entirely rather
                                // than shown as "0h".
                                detail.durationMin?.takeIf { it > 0 }?.let {
                                    // Whole hours are always shown, and minutes only when the
                                    // duration is not a whole number of hours. For example, 95
                                    // gives "1h 35min", 120 gives "2h" and 45 gives "0h 45min".
                                    add("${it / 60}h" + if (it % 60 != 0) " ${it % 60}min" else "")
                                }
                            }.joinToString(" · "),
                            style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
                        )
                    }
                }
            }

            // Riga meteo: una riga, se c'è un'ora meteo o il caricamento è fallito.
            if (weatherHour != null || weatherFailed) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp)
                        .background(BkColor.azure.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When the hour is absent, which here means loading failed, weatherIconFor
                    // receives a null code, and the faint tint marks the line as unavailable.
                    Icon(
                        weatherIconFor(weatherHour?.weatherCode), null,
                        tint = if (weatherHour != null) BkColor.azure else BkColor.faint,
                        modifier = Modifier.size(12.dp),
                    )
                    // The same fallback text covers both cases: a failed load with no hour, and an
                    // hour whose formatted line comes out empty.
                    Text(
                        text = weatherHour?.let { hour ->
                            weatherHourLine(hour).ifEmpty { "Meteo non disponibile" }
                        } ?: "Meteo non disponibile",
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold),
                    )
                    // The assessment pill depends on the hour being present, so weatherAssessment
                    // is ignored when only weatherFailed caused the strip to show.
                    if (weatherHour != null) {
                        AssessmentPill(weatherAssessment)
                    }
                }
            }
        }
    }
}
