/*
 * A serializable record of a company's business name, VAT number and postal address, all required
 * strings.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only businessName and vatNumber use snake_case keys; the other fields serialize under their
 * property names.
 */
@Serializable
data class OnboardCompany(
    @SerialName("business_name") val businessName: String,
    @SerialName("vat_number") val vatNumber: String,
    val street: String,
    val zip: String,
    val city: String,
    val province: String,
)
