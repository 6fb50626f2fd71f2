/*
 * Holds one service record as an immutable, serializable value, grouping its schedule, boat,
 * operator, supplier, route, guest and pricing fields with a nested ExtLedger.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires only id and date, and decoding fails without them; any other
 * missing property takes its default: null, 0.0, "charter", "direct" or an empty ExtLedger().
 * Dates and times stay plain strings, so their format is never checked here.
 */
@Serializable
data class ExtService(
    val id: String,
    val kind: String = "charter",
    val date: String,
    val time: String? = null,
    val endTime: String? = null,
    val durationMin: Int? = null,
    val charterFormat: String? = null,
    val charterFormatLabel: String? = null,
    val boatId: String? = null,
    val boatName: String? = null,
    val boatProductId: String? = null,
    val tourName: String? = null,
    val externalOperatorId: String? = null,
    val externalOperatorName: String? = null,
    val externalOperatorCost: Double? = null,
    val externalOperatorSettledAt: String? = null,
    val channel: String = "direct",
    val supplierId: String? = null,
    val supplierName: String? = null,
    val supplierDueDate: String? = null,
    val supplierSettledAt: String? = null,
    val routeFrom: String? = null,
    val routeTo: String? = null,
    val pax: Int? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val price: Double = 0.0,
    val balanceAmount: Double? = null,
    val margin: Double = 0.0,
    val ledger: ExtLedger = ExtLedger(),
    val notes: String? = null,
    val clientPrice: Double? = null,
    val itinerary: String? = null,
    val guestLocale: String? = null,
    val guestWaQuickUrl: String? = null
)
