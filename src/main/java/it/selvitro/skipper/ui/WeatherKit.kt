/*
 * Turns a day's weather data into short Italian labels and a compact Compose card. Pure helpers
 * map a weather code to an icon, an assessment string to a chip tone and label, and wind and wave
 * values to text segments joined with " · ". WeatherStrip uses these helpers. It picks the hour
 * entry that matches the current hour in SKIPPER_ROME_ZONE, or the "12:00" entry if there is none,
 * and uses that entry's code for the icon. Beside the icon it shows the spot, the assessment pill
 * and the day's summary line. With no data and failed set, it shows the unavailable fallback
 * instead.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Dehaze
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbCloudy
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.WeatherSummary

import java.time.ZonedDateTime
import java.util.Locale

import kotlin.math.roundToInt

/** Costante condivisa per il fallback "Meteo non disponibile". */
internal const val WEATHER_UNAVAILABLE = "Meteo non disponibile"

/** Icona per codice meteo. */
internal fun weatherIconFor(code: Int?): ImageVector = when (code) {
    // A null code, or any code outside the listed values and ranges, gets the same Cloud icon as
    // code 3.
    0 -> Icons.Filled.WbSunny
    1, 2 -> Icons.Filled.WbCloudy
    3 -> Icons.Filled.Cloud
    45, 48 -> Icons.Filled.Dehaze
    in 51..67, in 80..82 -> Icons.Filled.WaterDrop
    in 71..77, 85, 86 -> Icons.Filled.AcUnit
    in 95..99 -> Icons.Filled.Thunderstorm
    else -> Icons.Filled.Cloud
}

/** Tono del chip per un assessment come giudizio di uscita. */
internal fun assessmentTone(assessment: String?): BkChipTone = when (assessment) {
    "sconsigliato" -> BkChipTone.Danger
    "moderato" -> BkChipTone.Amber
    "buono" -> BkChipTone.Ok
    else -> BkChipTone.Neutral
}

/** Etichetta tabellare di un assessment (es. "Mare buono"). */
internal fun assessmentLabel(assessment: String?): String? = when (assessment) {
    "sconsigliato" -> "Sconsigliato"
    "moderato" -> "Mare moderato"
    "buono" -> "Mare buono"
    else -> null
}

/**
 * roundToInt rounds halves up, so 12.5 gives "13 kn" and 12.4 gives "12 kn". Null stays null, so
 * callers can drop the segment.
 */
internal fun knLabel(value: Double?): String? =
    value?.let { "${it.roundToInt()} kn" }

/**
 * Locale.ITALIAN uses a comma as the decimal separator, so 0.84 becomes "0,8 m".
 */
internal fun waveLabel(value: Double?): String? =
    value?.let { String.format(Locale.ITALIAN, "%.1f m", it) }

/** Riga "Vento X kn · raffiche Y · Onda Z m" per la scheda giorno. */
internal fun weatherSummaryLine(summary: WeatherSummary?): String {
    // A segment is added only when its value is non-null, so missing fields disappear rather than
    // showing blanks. A null summary gives an empty list.
    val parts = buildList {
        knLabel(summary?.windMaxKn)?.let { add("Vento $it") }
        // Gusts are rounded like knLabel but carry no "kn" suffix, because the wind segment before
        // them already names the unit.
        summary?.gustMaxKn?.let { add("raffiche ${it.roundToInt()}") }
        waveLabel(summary?.waveMaxM)?.let { add("Onda $it") }
    }
    // For example, wind 12.4, no gust and wave 0.84 give "Vento 12 kn · Onda 0,8 m". If every
    // value is missing the result is empty, and WeatherStrip replaces it with the fallback.
    return parts.joinToString(" · ")
}

/** Riga "Vento X kn · Onda Y m" per una singola ora. */
internal fun weatherHourLine(hour: WeatherHour?): String {
    // Same skip-if-null pattern as the day line, but without gusts.
    val parts = buildList {
        knLabel(hour?.windKn)?.let { add("Vento $it") }
        waveLabel(hour?.waveM)?.let { add("Onda $it") }
    }
    return parts.joinToString(" · ")
}

/**
 * Prima ora di [hours] il cui orario inizia con le due cifre dell'ora di [time] (formato "HH…").
 */
internal fun weatherHourAt(hours: List<WeatherHour>, time: String?): WeatherHour? {
    // This guard keeps substring from throwing on short or null input.
    if (time == null || time.length < 2) return null
    // Only the hour digits are compared, so "14:00" also matches an entry timed "14:30".
    val hh = time.substring(0, 2)
    // The first entry in list order wins, and entries with a null time never match.
    return hours.firstOrNull { it.time?.startsWith(hh) == true }
}

/** Etichetta "HH:00" a partire da un'ora [0,23]. */
internal fun currentHourKey(hour: Int): String = "%02d:00".format(hour.coerceIn(0, 23))

/** Pillola giudizio meteo compatta. */
@Composable
internal fun AssessmentPill(assessment: String?, modifier: Modifier = Modifier) {
    // A null or unknown assessment has no label, so nothing is drawn.
    val label = assessmentLabel(assessment) ?: return
    BkChip(text = label, modifier = modifier, tone = assessmentTone(assessment))
}

/**
 * Card meteo: icona + etichetta + giudizio,
 * sotto la riga vento · raffiche · onda del giorno.
 */
@Composable
internal fun WeatherStrip(
    weather: WeatherDay?,
    failed: Boolean,
    modifier: Modifier = Modifier,
) {
    // Nessun dato meteo e nessun fallimento: niente da mostrare.
    if (weather == null && !failed) return
    val shape = RoundedCornerShape(BkRadius.tile)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (weather == null) BkColor.fieldBg else BkColor.card, shape)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Here weather is null only when failed is true, because the early return above handles
        // the other case.
        if (weather == null) {
            Icon(Icons.Filled.CloudOff, null, modifier = Modifier.size(16.dp), tint = BkColor.faint)
            Text(
                WEATHER_UNAVAILABLE,
                style = TextStyle(color = BkColor.faint, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
            )
        } else {
            // Ora corrente a Roma, con ripiego su mezzogiorno se non presente.
            val nowHour = ZonedDateTime.now(SKIPPER_ROME_ZONE).hour
            // At 15:xx Rome time this looks for an entry starting with "15", then "12". If neither
            // exists, featuredHour is null and the icon falls back to Cloud.
            val featuredHour = weatherHourAt(weather.hours, currentHourKey(nowHour))
                ?: weatherHourAt(weather.hours, "12:00")
            Icon(
                weatherIconFor(featuredHour?.weatherCode),
                null,
                modifier = Modifier.size(22.dp),
                tint = BkColor.azure,
            )
            // weight(1f) gives the column the width the icon leaves, which is what lets the
            // summary text ellipsize.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null or blank spot name shows as "in mare". The label's weight pushes the
                    // pill to the end at its natural width.
                    BkLabel("Meteo · ${weather.spotName?.takeIf { it.isNotBlank() } ?: "in mare"}", Modifier.weight(1f))
                    AssessmentPill(weather.summary?.assessment)
                }
                // An empty summary line falls back to the unavailable text, and long lines are cut
                // to one line with an ellipsis.
                Text(
                    weatherSummaryLine(weather.summary).ifEmpty { WEATHER_UNAVAILABLE },
                    style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
