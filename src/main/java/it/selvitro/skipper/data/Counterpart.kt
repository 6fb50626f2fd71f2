/*
 * Holds one counterpart's contact and payment details as a serializable value; fields left out of
 * decoded input take their constructor defaults, and only the kind string decides whether it is a
 * supplier.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * A counterpart with its contact details and payment logistics (IBAN, payment terms).
 * [kind] defaults to "supplier".
 */
@Serializable
data class Counterpart(
    val id: String,
    val kind: String = "supplier",
    val name: String = "",
    val contact: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val iban: String? = null,
    val paymentTermsDays: Int? = null,
    val notes: String? = null,
    val archived: Boolean = false,
) {
    /**
     * Exact, case-sensitive match, so a kind of "Supplier" gives false, while the default kind
     * gives true.
     */
    val isSupplier: Boolean get() = kind == "supplier"
}
