package it.selvitro.skipper.ui

/** Valori del form di una tratta. */
data class RouteForm(
    val destination: String = "",
    val from: String = "",
    val duration: String = "",
    val netPrice: String = "",
    val nm: String = "",
    val highlights: String = "",
    val itinerary: String = "",
    val dayPlan: String = "",
    /** Stima del consumo, se presente. */
    val fuelEst: Double? = null,
)
