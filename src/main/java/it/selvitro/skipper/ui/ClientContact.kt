/*
 * Builds the targets for contacting a client by WhatsApp, phone or email, each null when the input
 * is unusable, and logs the contact in the background. Logging runs on a private IO scope with a
 * SupervisorJob, so one failed log does not cancel the others.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.logContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Azioni «contatta» di un cliente — WhatsApp/Chiama/Email: URL e URI per gli
 *  intent esterni e tracciamento del contatto. */
object ClientContact {
    /** WhatsApp: preferisce l'URL rapido, altrimenti costruisce wa.me/<solo cifre>.
     *  null se non c'è né l'uno né l'altro con abbastanza cifre. */
    fun whatsAppUrl(quick: String?, phone: String?): String? {
        if (!quick.isNullOrEmpty()) return quick
        // A null phone gives no digits, which fails the eight-digit check.
        val digits = phone?.filter { it.isDigit() }.orEmpty()
        return if (digits.length >= 8) "https://wa.me/$digits" else null
    }

    fun telUri(phone: String?): String? {
        val raw = phone ?: return null
        // Fewer than six digits yields null.
        if (raw.count { it.isDigit() } < 6) return null
        // tiene le cifre e un + iniziale, via gli altri caratteri (spazi/trattini/parentesi)
        val cleaned = raw.filterIndexed { i, c -> c.isDigit() || (c == '+' && i == 0) }
        return "tel:$cleaned"
    }

    fun mailUri(email: String?): String? {
        val value = email?.trim()
        // Only the presence of "@" in the trimmed value is checked.
        return if (value.isNullOrEmpty() || !value.contains("@")) null else "mailto:$value"
    }

    /** Logga il contatto (fire-and-forget: il tracking non blocca né deve fallire la
     *  chiamata/navigazione verso l'app esterna). */
    fun log(api: SkipperApi, phone: String?, email: String?, channel: String, serviceId: String?) {
        scope.launch {
            // Any exception from logContact is swallowed, so failures stay silent.
            runCatching { api.logContact(phone, email, channel, serviceId) }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
