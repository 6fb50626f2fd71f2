/*
 * The weather screen: one day at the home port, today first, with previous and next. It loads the
 * day through SkipperApi.weather, shows the day's WeatherStrip and then one row per hour (icon,
 * wind and wave). Days before today are not offered; a failed load shows the strip's fallback.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.data.WeatherHour
import java.time.LocalDate

/** Meteo del giorno alla base operativa, ora per ora, da oggi in avanti. */
@Composable
fun WeatherScreen(api: SkipperApi, onBack: () -> Unit) {
    // Remembered without a key, so the screen keeps the date it opened with, taken in the Rome
    // zone, even if it stays open past midnight. It sets how far back the arrow can go and which
    // days get the Oggi and Domani prefixes.
    val today = remember { LocalDate.now(SKIPPER_ROME_ZONE) }
    // The day on show. Each change to it restarts the LaunchedEffect below, which loads that day.
    var day by remember { mutableStateOf(today) }
    // Together with failed this gives three states: null and not failed is loading, null and
    // failed is a failed load, and non-null is loaded.
    var weather by remember { mutableStateOf<WeatherDay?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Each day loads afresh; the previous day's data is cleared so it never shows under a new title.
    LaunchedEffect(day) {
        weather = null
        // Resetting failed as well is what brings the spinner back when a new day starts loading
        // after a failed one.
        failed = false
        try {
            // LocalDate.toString gives the ISO year-month-day form, the same string that
            // CalendarText.dayTitle takes below.
            weather = api.weather(day.toString())
        } catch (e: Exception) {
            // Any exception from the call leaves weather null and marks the load failed. The
            // spinner then gives way to the strip's fallback, and no hour card is drawn.
            failed = true
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen)) {
        BkAppBar("Meteo", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The comparison is strict, so back is disabled on today itself. This enabled flag
                // is what keeps the screen from stepping before today.
                IconButton({ day = day.minusDays(1) }, enabled = day > today) {
                    // The tint repeats the enabled test, so a disabled arrow is drawn faint.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Giorno precedente", tint = if (day > today) BkColor.ink else BkColor.faint)
                }
                // Only today and the next day get a prefix. When day is today plus one, the title
                // reads Domani followed by the day title.
                val prefix = when (day) {
                    today -> "Oggi · "
                    today.plusDays(1) -> "Domani · "
                    else -> ""
                }
                // weight(1f) gives the title all the width the two arrows leave, so the arrows
                // stay at the edges.
                Text(
                    prefix + CalendarText.dayTitle(day.toString()), Modifier.weight(1f),
                    style = BkType.titleStyle(20.sp).copy(color = BkColor.ink), textAlign = TextAlign.Center,
                )
                // Forward has no upper limit here; each step just adds one day.
                IconButton({ day = day.plusDays(1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Giorno successivo", tint = BkColor.ink)
                }
            }
            // The strip is drawn in all three states and receives both values, so it shows
            // loading, data or its fallback by itself.
            WeatherStrip(weather, failed)
            // This is empty while loading, after a failure, and when the loaded day has no hours.
            val hours = weather?.hours.orEmpty()
            // There is no else branch. A failed load, or a loaded day with no hours, shows nothing
            // under the strip.
            when {
                weather == null && !failed -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                hours.isNotEmpty() -> BkCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        BkLabel("Ora per ora")
                        hours.forEach { WeatherHourRow(it) }
                    }
                }
            }
        }
    }
}

/** Una riga oraria: l'ora, l'icona del tempo, vento e onda. */
@Composable
private fun WeatherHourRow(hour: WeatherHour) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A missing time shows a dash. The fixed 48 dp width keeps the icons lined up in one
        // column across rows.
        Text(hour.time ?: "—", Modifier.width(48.dp), style = BkType.numberStyle(14.sp).copy(color = BkColor.ink))
        // The icon is chosen from the hour's weather code and carries no content description.
        Icon(weatherIconFor(hour.weatherCode), null, Modifier.size(18.dp), tint = BkColor.azure)
        // An empty line from weatherHourLine falls back to WEATHER_UNAVAILABLE.
        Text(
            weatherHourLine(hour).ifEmpty { WEATHER_UNAVAILABLE },
            style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
