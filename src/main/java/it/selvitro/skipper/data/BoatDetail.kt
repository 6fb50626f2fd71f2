package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full boat detail. Every field is nullable and defaults to null when it is
 * absent from the payload.
 */
@Serializable
data class BoatDetail(
    val id: String? = null,
    val status: String? = null,
    val slug: String? = null,

    val name: String? = null,
    val category: String? = null,
    val model: String? = null,

    val year: Int? = null,
    @SerialName("length_m") val lengthM: Double? = null,
    @SerialName("max_guests") val maxGuests: Int? = null,
    val cabins: Int? = null,
    val bathrooms: Int? = null,
    @SerialName("speed_knots") val speedKnots: Int? = null,

    @SerialName("fuel_included") val fuelIncluded: Boolean? = null,

    @SerialName("departure_port") val departurePort: String? = null,

    @SerialName("location_slug") val locationSlug: String? = null,

    val description: String? = null,
    val images: List<String>? = null,

    @SerialName("ical_url") val icalUrl: String? = null,

    @SerialName("net_price_full_day") val netPriceFullDay: Double? = null,
    @SerialName("net_price_half_day") val netPriceHalfDay: Double? = null,
    @SerialName("net_price_sunset") val netPriceSunset: Double? = null,

    @SerialName("registration_number") val registrationNumber: String? = null,
    @SerialName("max_pax_certified") val maxPaxCertified: Int? = null,
    // The insurance fields use the `marine_insurance_*` keys in the JSON payload.
    @SerialName("marine_insurance_policy_number") val insurancePolicyNumber: String? = null,
    @SerialName("marine_insurance_expiry") val insuranceExpiry: String? = null,

    @SerialName("cancellation_free_hours") val cancellationFreeHours: Int? = null,
    @SerialName("cancellation_fee_percent") val cancellationFeePercent: Int? = null,
    @SerialName("weather_refund") val weatherRefund: Boolean? = null,

    @SerialName("security_deposit") val securityDeposit: Double? = null,

    @SerialName("included_items") val includedItems: List<String>? = null,
    val routes: List<BoatRouteDto>? = null,

    @SerialName("booking_mode") val bookingMode: String? = null,
    @SerialName("net_price_per_seat") val netPricePerSeat: Double? = null,
    @SerialName("min_seats_per_booking") val minSeatsPerBooking: Int? = null,
)
