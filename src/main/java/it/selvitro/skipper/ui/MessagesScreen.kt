/*
 * The messages inbox: one row per thread (the support, a booking's guest, a customer) as
 * messagesInbox gives them, with the last message, its time and the unread count; a row opens its
 * chat, and "Scrivi all'assistenza" opens a new support thread. Texts come from SkipperChatLogic.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkAvatar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatLogic
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.SkipperInboxItem
import it.selvitro.skipper.data.SkipperInboxResponse
import it.selvitro.skipper.data.messagesInbox
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/** Messaggi: le conversazioni con SelviTro, con gli ospiti delle prenotazioni e con i clienti. */
@Composable
fun MessagesScreen(api: SkipperApi, onBack: () -> Unit, onOpenChat: (SkipperChatTarget) -> Unit) {
    var inbox by remember { mutableStateOf<SkipperInboxResponse?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    LaunchedEffect(attempt) {
        errorMessage = null
        try {
            inbox = api.messagesInbox()
        } catch (e: Exception) {
            errorMessage = e.message ?: "Errore di caricamento."
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen)) {
        BkAppBar("Messaggi", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        val data = inbox
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                data == null && errorMessage == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                data == null -> {
                    BkEmptyState(Icons.Filled.Forum, "Impossibile caricare i messaggi", errorMessage)
                    BkPrimaryButton("Riprova", { attempt++ })
                }
                data.items.isEmpty() -> BkEmptyState(Icons.Filled.Forum, "Nessuna conversazione", "Qui trovi le chat con SelviTro e con i tuoi clienti.")
                else -> BkCard(Modifier.fillMaxWidth()) {
                    data.items.forEach { item -> key(item.key) { InboxRow(item) { item.target?.let(onOpenChat) } } }
                }
            }
            if (data?.customersUnavailable == true) {
                Text("Le chat con i clienti non sono disponibili al momento.", style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
            BkGhostButton("Scrivi all'assistenza", { onOpenChat(SkipperChatTarget.Admin(null)) }, Modifier.fillMaxWidth(), icon = Icons.Filled.SupportAgent)
        }
    }
}

/** One thread: avatar, title and time, the booking line, the preview with the closed chip and the unread badge. */
@Composable
private fun InboxRow(item: SkipperInboxItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().bkNoRippleClickable(onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BkAvatar(item.title, 40.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(item.title, Modifier.weight(1f), style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                SkipperChatLogic.shortTime(item.lastMessageAt)?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 12.sp)) }
            }
            listOfNotNull(item.subtitle, SkipperChatLogic.italianDay(item.date), item.ref).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val unread = item.unread > 0
                Text(
                    SkipperChatLogic.preview(item), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(color = if (unread) BkColor.ink else BkColor.muted, fontSize = 13.5.sp, fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal),
                )
                if (item.closed) BkChip("Chiusa", tone = BkChipTone.Muted)
                SkipperChatLogic.badge(item.unread)?.let { BkChip(it, tone = BkChipTone.Danger) }
            }
        }
    }
}
