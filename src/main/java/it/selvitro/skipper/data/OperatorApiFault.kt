/*
 * The fault of an operator endpoint: the HTTP status and the fields of the server's error body.
 */
package it.selvitro.skipper.data

/** Errore di un endpoint operatore, con i campi del corpo d'errore del server. */
class OperatorApiFault(
    val status: Int,
    val code: String?,
    override val message: String?,
    val emailMissing: Boolean = false,
    val minNet: Double? = null,
    val maxNet: Double? = null,
) : Exception(message)
