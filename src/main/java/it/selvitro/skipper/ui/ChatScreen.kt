/*
 * One chat, for a SkipperChatTarget: the support thread, a booking's guest or a customer. The
 * thread loads through its own call and SkipperChatLogic lays out the bubbles (sender labels,
 * notes and proposals, times, the read tick). The composer sends the trimmed draft; after a send
 * the booking chat fetches only the newer messages (after=), the support thread reloads (a first
 * message opens a new one and the screen keeps its id), and a customer's reply carries the message.
 * A closed booking chat shows the notice in place of the composer.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperChatLogic
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.adminChat
import it.selvitro.skipper.data.bookingChat
import it.selvitro.skipper.data.customerChat
import it.selvitro.skipper.data.sendAdminMessage
import it.selvitro.skipper.data.sendBookingMessage
import it.selvitro.skipper.data.sendCustomerMessage
import kotlinx.coroutines.launch

/** A thread as shown: its header, the bubbles, the other side's read marker and whether it is closed. */
private data class ChatView(
    val title: String,
    val subtitle: String?,
    val messages: List<SkipperChatMessage>,
    val readUpTo: String? = null,
    val closed: Boolean = false,
)

/** Loads [target]; a support target without a thread is a new, empty one. [after] only for a booking. */
private suspend fun SkipperApi.loadChat(target: SkipperChatTarget, after: String? = null): ChatView = when (target) {
    is SkipperChatTarget.Admin -> ChatView(
        SkipperChatLogic.ADMIN_TITLE, SkipperChatLogic.ADMIN_SUBTITLE,
        SkipperChatLogic.fromAdmin(target.threadId?.let { adminChat(it).messages }.orEmpty()),
    )
    is SkipperChatTarget.Booking -> bookingChat(target.id, after).let { res ->
        ChatView(
            SkipperChatLogic.bookingTitle(res), SkipperChatLogic.bookingDetail(res.booking),
            SkipperChatLogic.fromBooking(res.messages, res.booking?.customerName), res.otherReadUpTo, res.closed,
        )
    }
    is SkipperChatTarget.Customer -> customerChat(target.id).let { res ->
        ChatView(
            res.customerName?.takeIf { it.isNotBlank() } ?: SkipperChatLogic.CUSTOMER_LABEL,
            listOfNotNull(res.boatName, res.customerPhone).joinToString(" · ").ifEmpty { null },
            SkipperChatLogic.fromCustomer(res.messages, res.customerName),
            // The customer has read up to the newest own message that carries a read time.
            res.messages.lastOrNull { it.mine && it.readAt != null }?.createdAt,
        )
    }
}

/** Sends [text] in [target] and returns the target (a new support thread gets its id) and the updated view. */
private suspend fun SkipperApi.sendChat(target: SkipperChatTarget, text: String, view: ChatView): Pair<SkipperChatTarget, ChatView> =
    when (target) {
        is SkipperChatTarget.Admin -> {
            val thread = SkipperChatTarget.Admin(sendAdminMessage(target.threadId, text).threadId ?: target.threadId)
            thread to view.copy(messages = SkipperChatLogic.merge(view.messages, loadChat(thread).messages))
        }
        is SkipperChatTarget.Booking -> {
            sendBookingMessage(target.id, text)
            val newer = loadChat(target, after = view.messages.lastOrNull()?.createdAt)
            target to newer.copy(messages = SkipperChatLogic.merge(view.messages, newer.messages))
        }
        is SkipperChatTarget.Customer -> {
            val sent = SkipperChatLogic.fromCustomer(listOfNotNull(sendCustomerMessage(target.id, text).message), null)
            target to view.copy(messages = SkipperChatLogic.merge(view.messages, sent))
        }
    }

/** La chat di un thread: assistenza SelviTro, ospite di una prenotazione o cliente. */
@Composable
fun ChatScreen(api: SkipperApi, target: SkipperChatTarget, onBack: () -> Unit) {
    var thread by remember(target) { mutableStateOf(target) }
    var view by remember(target) { mutableStateOf<ChatView?>(null) }
    var loadError by remember(target) { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    var draft by remember(target) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    LaunchedEffect(target, attempt) {
        loadError = null
        try {
            view = api.loadChat(target)
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
        }
    }
    val current = view
    val messages = current?.messages.orEmpty()
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    val lastRead = remember(current) { current?.let { SkipperChatLogic.lastReadId(it.messages, it.readUpTo) } }

    Column(Modifier.fillMaxSize().background(BkColor.screen)) {
        BkAppBar(current?.title ?: "Chat", onBack, Modifier.padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = if (current?.subtitle == null) 10.dp else 0.dp))
        current?.subtitle?.let { Text(it, Modifier.padding(start = 68.dp, end = 18.dp, bottom = 10.dp), style = TextStyle(color = BkColor.muted, fontSize = 13.sp)) }
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                current == null && loadError == null -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = BkColor.azure)
                current == null -> Column(Modifier.padding(18.dp)) {
                    BkEmptyState(Icons.Filled.Forum, "Impossibile caricare la chat", loadError)
                    BkPrimaryButton("Riprova", { attempt++ })
                }
                messages.isEmpty() -> BkEmptyState(Icons.Filled.Forum, "Nessun messaggio", if (current.closed) null else "Scrivi il primo messaggio qui sotto.")
                else -> LazyColumn(
                    Modifier.fillMaxSize(), listState,
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) { items(messages, key = { it.id }) { Bubble(it, read = it.id == lastRead) } }
            }
        }
        if (current == null) return@Column
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        if (current.closed) {
            Text(
                SkipperChatLogic.BOOKING_CLOSED_NOTICE, Modifier.fillMaxWidth().background(BkColor.amberBg).padding(horizontal = 18.dp, vertical = 14.dp),
                style = TextStyle(color = BkColor.amberInk, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
            )
            return@Column
        }
        val outgoing = SkipperChatLogic.outgoing(draft)
        Column(Modifier.fillMaxWidth().background(BkColor.card).padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            CatalogError(sendError)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f).clip(RoundedCornerShape(BkRadius.field)).background(BkColor.fieldBg).padding(horizontal = 14.dp, vertical = 12.dp)) {
                    CatalogTextField(draft, { draft = it }, "Scrivi un messaggio…", singleLine = false)
                }
                val canSend = outgoing != null && !sending
                IconButton(
                    onClick = {
                        if (outgoing != null) {
                            sending = true
                            sendError = null
                            scope.launch {
                                try {
                                    val (sentTo, updated) = api.sendChat(thread, outgoing, current)
                                    thread = sentTo
                                    view = updated
                                    draft = ""
                                } catch (e: Exception) {
                                    sendError = e.message ?: "Invio non riuscito."
                                }
                                sending = false
                            }
                        }
                    },
                    enabled = canSend,
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(if (canSend) BkColor.azure else BkColor.line2),
                ) {
                    if (sending) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Icon(Icons.AutoMirrored.Filled.Send, "Invia", tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

/** One message: a note as a centred line; else a bubble (own ones on the right) with its time and, when read, "Letto". */
@Composable
private fun Bubble(m: SkipperChatMessage, read: Boolean) {
    if (m.style == SkipperChatMessage.Style.Note) {
        Text(m.body, Modifier.fillMaxWidth().padding(horizontal = 24.dp), style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center))
        return
    }
    val shape = RoundedCornerShape(16.dp)
    val fill = when {
        m.mine -> BkColor.azure
        m.style == SkipperChatMessage.Style.Proposal -> BkColor.amberBg
        else -> BkColor.card
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 520.dp).clip(shape).background(fill).border(1.dp, if (m.mine) fill else BkColor.line, shape)
                .padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            m.senderLabel?.let { Text(it, style = TextStyle(color = BkColor.azure, fontSize = 12.sp, fontWeight = FontWeight.Bold)) }
            if (m.style == SkipperChatMessage.Style.Proposal) BkLabel("Proposta", color = BkColor.amber)
            if (!m.mine) SkipperChatLogic.customerRequest(m.body)?.let { BkChip(it, tone = BkChipTone.Amber) }
            Text(m.body, style = TextStyle(color = if (m.mine) Color.White else BkColor.ink, fontSize = 14.5.sp))
        }
        Text(
            listOf(SkipperChatLogic.bubbleTime(m.createdAt), if (read) "Letto" else "").filter { it.isNotEmpty() }.joinToString(" · "),
            Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = TextStyle(color = BkColor.faint, fontSize = 11.sp),
        )
    }
}
