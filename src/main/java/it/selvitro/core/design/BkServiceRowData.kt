package it.selvitro.core.design

/**
 * Data shown in a single service row.
 */
data class BkServiceRowData(
    val guestName: String?,
    val slotTime: String?,
    val fromLabel: String?,
    val toLabel: String?,
    val routeLabel: String? = null,
    val supplier: String? = null,
    val pax: Int,
    val luggage: String?,
    val flightNumber: String?,
    val flightStatus: String? = null,
    val flightDelayMinutes: Int? = null,
    val trainNumber: String? = null,
    val trainStatus: String? = null,
    val trainDelayMinutes: Int? = null,
    val vehicleType: String,
    val assignedDriverName: String?,
    val isBalanceCollected: Boolean,
    val balanceAmount: Double?
)
