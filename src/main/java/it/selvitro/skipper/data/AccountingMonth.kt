package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Dettaglio contabile dei servizi di un mese. */
@Serializable
data class AccountingMonth(
    val month: String,
    val label: String = "",
    val count: Int = 0,
    val extCount: Int = 0,
    val price: Double = 0.0,
    val collected: Double = 0.0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val externalOperatorCost: Double = 0.0,
    val margin: Double = 0.0,
    val services: List<AccountingService> = emptyList(),
    val bySupplier: List<AccountingSupplierRow> = emptyList(),
    val byExternalOperator: List<AccountingOperatorRow> = emptyList(),
)
