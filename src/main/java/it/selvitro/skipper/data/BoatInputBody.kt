package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body describing a boat. All fields except [name], [maxGuests],
 * [fuelIncluded] and [weatherRefund] are optional; optional fields still at
 * their default value are left out of the encoded output.
 */
@Serializable
data class BoatInputBody(
    val name: String,
    @SerialName("max_guests") val maxGuests: Int,
    val category: String? = null,
    val model: String? = null,
    val year: Int? = null,
    @SerialName("length_m") val lengthM: Double? = null,
    val cabins: Int? = null,
    val bathrooms: Int? = null,
    @SerialName("speed_knots") val speedKnots: Int? = null,
    @SerialName("fuel_included") val fuelIncluded: Boolean,
    @SerialName("weather_refund") val weatherRefund: Boolean,
    @SerialName("departure_port") val departurePort: String? = null,
    @SerialName("location_slug") val locationSlug: String? = null,
    val description: String? = null,
    val images: List<String> = emptyList(),
    /**
     * Optional iCal feed URL.
     */
    @SerialName("ical_url") val icalUrl: String? = null,

    // Optional pricing / compliance fields.
    @SerialName("net_price_full_day") val netPriceFullDay: Double? = null,
    @SerialName("net_price_half_day") val netPriceHalfDay: Double? = null,
    @SerialName("net_price_sunset") val netPriceSunset: Double? = null,
    @SerialName("registration_number") val registrationNumber: String? = null,
    @SerialName("max_pax_certified") val maxPaxCertified: Int? = null,
    @SerialName("marine_insurance_policy_number") val insurancePolicyNumber: String? = null,
    @SerialName("marine_insurance_expiry") val insuranceExpiry: String? = null,
    @SerialName("cancellation_free_hours") val cancellationFreeHours: Int? = null,
    @SerialName("cancellation_fee_percent") val cancellationFeePercent: Int? = null,
    @SerialName("security_deposit") val securityDeposit: Double? = null,

    @SerialName("included_items") val includedItems: List<String> = emptyList(),

    // Optional fixed itineraries the boat runs.
    val routes: List<BoatRouteDto> = emptyList(),

    // Modalita' di prenotazione del natante.
    @SerialName("booking_mode") val bookingMode: String? = null,
    // Prezzo netto per posto, opzionale.
    @SerialName("net_price_per_seat") val netPricePerSeat: Double? = null,
    // Numero minimo di posti da prenotare per ordine, opzionale.
    @SerialName("min_seats_per_booking") val minSeatsPerBooking: Int? = null
)
