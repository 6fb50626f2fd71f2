/*
 * Builds the targets for contacting a client by WhatsApp, phone or email, each null when the input
 * is unusable, and logs the contact in the background. Logging runs on a private IO scope with a
 * SupervisorJob, so one failed log does not cancel the others.
 *
 * Reusable Compose pieces for reaching a guest: round WhatsApp and call buttons, a row whose label
 * opens the client sheet, a styled name text, and an expanded column of actions. Links come from
 * ClientContact.whatsAppUrl and telUri, and a null link means that action is not drawn. Every
 * contact tap opens the link first and then records it through ClientContact.log with a channel
 * string, "whatsapp" or "call". The sheet and voucher overlays are driven by local remembered
 * state: a non-null ClientSheetQuery or a true flag shows them, and their dismiss callbacks reset
 * that state.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.skipper.data.ClientSheetQuery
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


/**
 * Contatti e scheda cliente riutilizzabili. Bottoni rotondi stretti (WhatsApp / Chiama) + nome
 * cliente tappabile che apre la scheda.
 */
val WhatsAppGreen = Color(0xFF168A57)

/**
 * Compact WhatsApp and call circles, used alone or as the trailing part of GuestContactRow;
 * serviceId may be null here and is passed straight to the log call.
 */
@Composable
fun GuestContactButtons(
    api: SkipperApi,
    phone: String?,
    email: String?,
    waUrl: String?,
    serviceId: String?,
    modifier: Modifier = Modifier,
) {
    val open = rememberOpenUrl()
    val wa = ClientContact.whatsAppUrl(waUrl, phone)
    val tel = ClientContact.telUri(phone)
    // With neither link available nothing is emitted, so no empty Row takes up spacing next to the
    // label.
    if (wa == null && tel == null) return
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        if (wa != null) {
            RoundContactIcon(Icons.AutoMirrored.Filled.Chat, WhatsAppGreen, "WhatsApp al cliente", "guest-quick-whatsapp") {
                // The link is opened before the contact is logged, and the log call runs after the
                // open call without checking its outcome.
                open(wa); ClientContact.log(api, phone, email, "whatsapp", serviceId)
            }
        }
        if (tel != null) {
            RoundContactIcon(Icons.Default.Call, BkColor.azure, "Chiama il cliente", "guest-quick-call") {
                open(tel); ClientContact.log(api, phone, email, "call", serviceId)
            }
        }
    }
}

/** Icona di contatto (WhatsApp/Chiama) in cerchio colorato minimale, con area di tocco più ampia del cerchio. */
@Composable
private fun RoundContactIcon(icon: ImageVector, fill: Color, label: String, tag: String, onClick: () -> Unit) {
    // The visible circle is 30dp and the tap area is 40dp, clipped to a circle; the glyph is 30 ×
    // 0.52 = 15.6dp.
    val side = 30.dp
    Box(
        modifier = Modifier
            .size(side + 10.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .clearAndSetSemantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.size(side).background(fill, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(side * 0.52f))
        }
    }
}

/**
 * Riga con SLOT PRIMARIO `label` (nome→scheda cliente, o altro contenuto) e contatti compatti
 * sulla stessa riga.
 */
@Composable
fun GuestContactRow(
    api: SkipperApi,
    name: String?,
    phone: String?,
    email: String?,
    waUrl: String?,
    serviceId: String?,
    modifier: Modifier = Modifier,
    /** Apre il dettaglio di un'uscita tua toccata nella scheda cliente. */
    onOpenExternal: ((String) -> Unit)? = null,
    label: @Composable () -> Unit,
) {
    // A null query means there is nothing to look the client up by, so the label stays plain and
    // cannot be tapped.
    val query = ClientSheetQuery.of(phone, email, name)
    // Holds the query of the open sheet; null means the sheet is closed.
    var sheetQuery by remember { mutableStateOf<ClientSheetQuery?>(null) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (query != null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(role = Role.Button, onClickLabel = "Scheda cliente di ${name.orEmpty()}") { sheetQuery = query }
                    .testTag("guest-name-link"),
            ) { label() }
        } else {
            // The plain branch keeps weight 1f, so the contact buttons stay at the row's end
            // either way.
            Box(Modifier.weight(1f)) { label() }
        }
        GuestContactButtons(api, phone, email, waUrl, serviceId)
    }
    // The sheet is drawn outside the Row, and its dismiss callback sets the state back to null to
    // close it.
    sheetQuery?.let { q -> ClientSheetSheet(api, q, { sheetQuery = null }, onOpenExternal) }
}

/** Nome cliente su una riga: azzurro e semibold se `tappable`, altrimenti in grassetto.
 *  `size` è la dimensione del testo in sp. */
@Composable
fun GuestNameText(name: String, size: Float = 14.5f, tappable: Boolean = true) {
    // One line with no wrapping, ellipsized when too long; tappable picks Azure and SemiBold,
    // otherwise Ink and Bold, at 14.5sp by default.
    androidx.compose.material3.Text(
        text = name,
        style = androidx.compose.ui.text.TextStyle(
            fontSize = size.sp,
            fontWeight = if (tappable) androidx.compose.ui.text.font.FontWeight.SemiBold else androidx.compose.ui.text.font.FontWeight.Bold,
            color = if (tappable) BkColor.azure else BkColor.ink,
        ),
        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Azioni di contatto espanse: Chiama + WhatsApp, Scheda cliente, Voucher.
 */
@Composable
fun GuestQuickActions(
    api: SkipperApi,
    phone: String?,
    email: String?,
    name: String?,
    waUrl: String?,
    serviceId: String,
    modifier: Modifier = Modifier,
    /** Titolo del pulsante voucher. */
    voucherTitle: String? = "Voucher al cliente",
    /** false → mostra solo Scheda cliente + Voucher. */
    showsDirect: Boolean = true,
    /** Apre il dettaglio di un'uscita tua toccata nella scheda cliente. */
    onOpenExternal: ((String) -> Unit)? = null,
) {
    // Uses the same link and query derivation as the compact row, but serviceId is non-null
    // because the voucher sheet needs it.
    val open = rememberOpenUrl()
    val wa = ClientContact.whatsAppUrl(waUrl, phone)
    val tel = ClientContact.telUri(phone)
    val query = ClientSheetQuery.of(phone, email, name)
    var sheetQuery by remember { mutableStateOf<ClientSheetQuery?>(null) }
    // The voucher sheet shows while this is true, and its dismiss callback sets it back to false.
    var showVoucher by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Una sola riga: prima Chiama, poi WhatsApp.
        if (showsDirect && (wa != null || tel != null)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons use weight 1f, so when both are present they get equal shares of
                // the row.
                tel?.let {
                    BkGhostButton("Chiama", onClick = { open(it); ClientContact.log(api, phone, email, "call", serviceId) },
                        modifier = Modifier.weight(1f).testTag("guest-action-call"), icon = Icons.Default.Call)
                }
                wa?.let {
                    BkGhostButton("WhatsApp", onClick = { open(it); ClientContact.log(api, phone, email, "whatsapp", serviceId) },
                        modifier = Modifier.weight(1f).testTag("guest-action-whatsapp"), icon = Icons.AutoMirrored.Filled.Chat)
                }
            }
        }
        // The sheet button is shown only when a query could be built.
        query?.let {
            BkGhostButton("Scheda cliente", onClick = { sheetQuery = it },
                modifier = Modifier.testTag("guest-action-sheet"), icon = Icons.Default.Person)
        }
        // The voucher button has no condition and always shows, using voucherTitle as its text.
        BkGhostButton(voucherTitle ?: "Voucher al cliente", onClick = { showVoucher = true },
            modifier = Modifier.testTag("guest-action-voucher"), icon = Icons.Default.Description)
    }
    sheetQuery?.let { q -> ClientSheetSheet(api, q, { sheetQuery = null }, onOpenExternal) }
    // A null name is replaced with "Cliente" when the voucher sheet opens.
    if (showVoucher) VoucherSheet(api, serviceId, name ?: "Cliente") { showVoucher = false }
}
