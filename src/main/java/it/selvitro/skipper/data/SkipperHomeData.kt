package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Home/dashboard aggregate. */
@Serializable
data class SkipperHomeData(
    val businessName: String? = null,
    val homeBase: String? = null,
    val date: String,
    val todayCount: Int = 0,
    val openRequestsCount: Int = 0,
    val unassignedCount: Int = 0,
    val boatsCount: Int = 0,
    val nextDeparture: NextDeparture? = null,
    val nextScope: String? = null,
    val todayDepartures: List<TodayDeparture> = emptyList(),
    val fleet: List<HomeFleetBoat> = emptyList(),
    val externalCount: Int? = null,
    val outsourced: List<OutsourcedRow> = emptyList(),
)
