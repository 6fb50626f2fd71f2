package it.selvitro.skipper.ui

/**
 * Weather rendering as pure data (no Compose): the wind text, the optional gust line,
 * the wave text, the optional sea-state badge and the wave sparkline.
 */
data class WeatherInstruments(
  val wind: String,
  val gusts: String?,
  val wave: String,
  val sea: SeaState?,
  val sparkline: List<Double>,
)
