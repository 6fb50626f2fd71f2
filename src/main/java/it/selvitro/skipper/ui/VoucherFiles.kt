/*
 * Builds the voucher PDF file name.
 */
package it.selvitro.skipper.ui

/**
 * Nome del PDF voucher: il riferimento (o, se manca, i primi 8 caratteri dell'id
 * servizio) seguito dalla versione.
 */
internal object VoucherFiles {
    fun pdfName(ref: String?, serviceId: String, version: Int): String {
        // A null or empty ref falls back to the id. For example, serviceId "abc" with version 2
        // gives "Voucher-abc-v2.pdf".
        val base = if (!ref.isNullOrEmpty()) ref else serviceId.take(8)
        return "Voucher-$base-v$version.pdf"
    }
}
