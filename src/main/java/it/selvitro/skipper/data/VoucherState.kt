/*
 * Holds a voucher's serializable state: the voucher plus its sends, versions and an optional
 * pdfUrl. Voucher gathers the nested Labels, Options, Client and Amounts, each defaulting to an
 * empty instance, so a payload can omit them.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class VoucherState(
    val voucher: Voucher,
    val sends: List<Send> = emptyList(),
    val versions: List<Version> = emptyList(),
    val pdfUrl: String? = null
) {
    /**
     * fields and baseline have no default, so decoding fails when either key is absent.
     */
    @Serializable
    data class Voucher(
        val id: String? = null,
        val version: Int = 0,
        val vertical: String = "skipper",
        val issuer: String = "operator",
        val refCode: String? = null,
        val title: String = "",
        val editable: List<String> = emptyList(),
        val readonlyReason: Map<String, String> = emptyMap(),
        val fields: OperatorVoucherFields,
        val baseline: OperatorVoucherFields,
        val labels: Labels = Labels(),
        val options: Options = Options(),
        val client: Client = Client(),
        val amounts: Amounts = Amounts()
    )
    @Serializable data class Labels(
        val driverName: String? = null,
        val vehicleLabel: String? = null
    )
    @Serializable data class Options(
        val drivers: List<DriverOption> = emptyList(),
        val vehicles: List<VehicleOption> = emptyList()
    )
    @Serializable data class DriverOption(val id: String, val name: String)
    @Serializable data class VehicleOption(val id: String, val label: String)
    @Serializable data class Client(
        val name: String? = null,
        val phone: String? = null,
        val email: String? = null
    )
    /**
     * An absent Amounts decodes as zeros with show false.
     */
    @Serializable data class Amounts(
        val show: Boolean = false,
        val total: Double = 0.0,
        val paid: Double = 0.0,
        val dueOnBoard: Double = 0.0
    )
    /**
     * version, channel and sentAt are required, and timestamps stay raw strings without parsing.
     */
    @Serializable data class Send(
        val version: Int,
        val channel: String,
        val to: String? = null,
        val sentAt: String,
        val openedAt: String? = null,
        val error: String? = null
    )
    /**
     * changed defaults to empty when a version lists no changes.
     */
    @Serializable data class Version(
        val version: Int,
        val createdAt: String,
        val changed: List<String> = emptyList()
    )
}
