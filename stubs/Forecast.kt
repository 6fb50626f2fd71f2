/*
 * Plain stand-in for the weather feed (none can be had): the hourly wind and sea of a day come
 * from its date and hour by a fixed formula, a steadier or windier day by the date and an
 * afternoon breeze by the hour, and the day's summary and verdict follow from those hours. Also
 * the fuel ports of the data file and the fuel estimate of a trip between two of them.
 */
package it.selvitro.skipper.stubs

import it.selvitro.skipper.data.CalendarWeather
import it.selvitro.skipper.data.FuelEstimate
import it.selvitro.skipper.data.FuelPort
import it.selvitro.skipper.data.FuelPortsResponse
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.WeatherSummary
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

private fun round1(x: Double) = (x * 10).roundToInt() / 10.0
private fun round2(x: Double) = (x * 100).roundToInt() / 100.0

/** Weather codes (clear, partly cloudy, cloudy, overcast, light rain) taken in turn by the date. */
private val CODES = listOf(0, 1, 2, 3, 61)

/** The hours 06:00 to 21:00 of [date]. */
fun forecastHours(date: LocalDate): List<WeatherHour> {
    val day = date.toEpochDay()
    val base = 4.0 + Math.floorMod(day * 7, 13)
    return (6..21).map { hour ->
        val wind = base + 5 * sin((hour - 6) * PI / 15)
        val wave = 0.1 + wind * 0.055
        WeatherHour(
            "%02d:00".format(hour), CODES[Math.floorMod(day + hour / 8, CODES.size)], round1(wind), round1(wind * 1.4),
            Math.floorMod(day * 47 + hour * 6, 360), round1(wave), round1(3 + wave * 3),
            Math.floorMod(day * 47 + hour * 6 + 15, 360),
        )
    }
}

fun forecastSummary(hours: List<WeatherHour>): WeatherSummary {
    val wind = hours.maxOf { it.windKn ?: 0.0 }
    val gust = hours.maxOf { it.gustKn ?: 0.0 }
    val wave = hours.maxOf { it.waveM ?: 0.0 }
    val verdict = when {
        gust >= 25 || wave >= 1.25 -> "sconsigliato"
        wind >= 12 || wave >= 0.5 -> "moderato"
        else -> "buono"
    }
    return WeatherSummary(wind, gust, wave, verdict)
}

/** The calendar's weather mark, for the coming week only. */
fun calendarWeather(date: String, today: String): CalendarWeather? {
    val day = LocalDate.parse(date)
    if (date < today || day > LocalDate.parse(today).plusDays(6)) return null
    val summary = forecastSummary(forecastHours(day))
    val wave = summary.waveMaxM ?: 0.0
    return CalendarWeather(
        (summary.windMaxKn ?: 0.0).roundToInt(),
        when {
            wave < 0.5 -> "calmo"
            wave < 1.25 -> "poco mosso"
            else -> "mosso"
        },
    )
}

/** Great-circle distance in nautical miles. */
private fun nauticalMiles(a: Port, b: Port): Double {
    val rad = PI / 180
    val h = sin((b.lat - a.lat) * rad / 2).pow(2) + cos(a.lat * rad) * cos(b.lat * rad) * sin((b.lon - a.lon) * rad / 2).pow(2)
    return 2 * 3440.065 * asin(sqrt(h))
}

internal fun Routes.forecastRoutes() {
    get("weather") {
        val date = dateQuery()
        val port = state.port(acc.homePort)
        val hours = forecastHours(LocalDate.parse(date))
        WeatherDay(date, port?.name ?: acc.homePort, port?.lat, port?.lon, hours, forecastSummary(hours))
    }

    get("fuel/ports") { FuelPortsResponse(state.ports.map { FuelPort(it.id, it.name) }) }

    get("fuel/estimate") {
        val acc = acc
        val from = state.port(query["from"]) ?: invalid("Porto di partenza sconosciuto.")
        val to = state.port(query["to"]) ?: invalid("Porto di arrivo sconosciuto.")
        val boat = acc.boat(query["boatId"]) ?: fail(404, "not_found", "Barca non trovata.")
        val oneWay = query["nm"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: nauticalMiles(from, to)
        val nm = round1(if (query["roundTrip"] == "0") oneWay else oneWay * 2)
        val liters = boat.fuelLpnm?.let { round1(nm * it) }
        val price = acc.fuelPricePerLiter
        FuelEstimate(nm, boat.fuelLpnm, liters, price, if (liters != null && price != null) round2(liters * price) else null)
    }
}
