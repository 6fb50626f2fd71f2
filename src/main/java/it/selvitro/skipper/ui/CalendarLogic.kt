package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CalendarOuting

/** Logica pura del calendario (fuori dal Composable), così è testabile senza Android. */

/** Rotta per tipo di uscita; null se il tipo non è noto. */
fun routeOf(o: CalendarOuting): OutingRoute? = when (o.kind) {
    "external" -> OutingRoute.External
    "seat" -> OutingRoute.Departure
    "charter" -> OutingRoute.Booking
    "request" -> OutingRoute.Requests
    else -> null
}
