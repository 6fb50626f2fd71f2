/*
 * Turns raw phone, email and name input into a client lookup query, and rejects input that has
 * neither a usable phone nor a usable email.
 */
package it.selvitro.skipper.data

/**
 * Identifica un cliente tramite [phone] e/o [email]; almeno uno dei due
 * deve essere valorizzato quando la query è costruita con [of].
 */
data class ClientSheetQuery(
    val phone: String?,
    val email: String?,
    val name: String?,
) {
    companion object {
        /**
         * Costruisce la query se i campi sono sufficienti, altrimenti ritorna
         * null. Richiediamo phone con almeno 8 cifre o email che contiene `@`.
         */
        fun of(phone: String?, email: String?, name: String?): ClientSheetQuery? {
            val cleanPhone = phone?.trim().orEmpty()
            val cleanEmail = email?.trim().orEmpty()
            // Only digits count toward the threshold, so "+39 347-1234" has 9 digits and
            // qualifies, and the stored phone keeps its separators.
            val hasPhone = cleanPhone.count { it.isDigit() } >= 8
            val hasEmail = cleanEmail.contains("@")
            if (!hasPhone && !hasEmail) return null
            // A field that fails its check becomes null even when non-blank, while name passes
            // through untrimmed.
            return ClientSheetQuery(
                phone = if (hasPhone) cleanPhone else null,
                email = if (hasEmail) cleanEmail else null,
                name = name,
            )
        }
    }
}
