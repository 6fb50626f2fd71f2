/*
 * Backend stand-in for the messages: the inbox of threads (support, bookings' guests, customers)
 * with their unread counts, a support or booking thread (reading it marks the other side's
 * messages read; after= gives only newer ones), sending in a thread or opening a new support
 * thread, and the customer conversations with their own read and send calls.
 */
package it.selvitro.skipper.stubs

import it.selvitro.skipper.data.SkipperAdminChatMessage
import it.selvitro.skipper.data.SkipperAdminSendResponse
import it.selvitro.skipper.data.SkipperBookingChatResponse
import it.selvitro.skipper.data.SkipperChatBooking
import it.selvitro.skipper.data.SkipperCustomerChatMessage
import it.selvitro.skipper.data.SkipperCustomerChatResponse
import it.selvitro.skipper.data.SkipperCustomerSendResponse
import it.selvitro.skipper.data.SkipperInboxItem
import it.selvitro.skipper.data.SkipperInboxResponse
import java.time.Instant
import java.time.OffsetDateTime

private fun instant(iso: String?): Instant? = iso?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

private val ChatMsg.mine: Boolean get() = sender == "operator"

private fun ChatThread.unread() = messages.count { !it.mine && it.readAt == null }

/** Marks the other side's messages read, as opening the thread in the app does. */
private fun ChatThread.read() = messages.filter { !it.mine && it.readAt == null }.forEach { it.readAt = nowIso() }

private fun Account.threadBooking(t: ChatThread) = bookings.firstOrNull { it.id == t.bookingId }

/** A booking's thread closes with the booking. */
private fun Account.threadClosed(t: ChatThread) = t.closed || threadBooking(t)?.let { it.status !in LIVE } == true

private fun Call.thread(id: String?, customer: Boolean): ChatThread =
    acc.threads.firstOrNull { it.id == id && (it.kind == "customer") == customer } ?: fail(404, "not_found", "Conversazione non trovata.")

/** Appends the operator's message from the body to [t]. */
private fun Call.send(t: ChatThread): ChatMsg {
    val text = str("body")?.trim().orEmpty().ifEmpty { invalid("Scrivi un messaggio.") }.take(2000)
    if (acc.threadClosed(t)) fail(409, "chat_closed", "La chat è chiusa.")
    return ChatMsg(state.newId("m"), "operator", acc.profile.businessName, text, nowIso()).also { t.messages += it }
}

private fun ChatMsg.customerModel() = SkipperCustomerChatMessage(id, kind, mine, body, senderName, createdAt, readAt)

internal fun Routes.chatRoutes() {
    get("messages") {
        val acc = acc
        val items = acc.threads.map { t ->
            val last = t.messages.lastOrNull()
            val b = acc.threadBooking(t)?.let(acc::bookingModel)
            SkipperInboxItem(
                t.kind, t.id, t.title,
                when (t.kind) { "admin" -> "Assistenza SelviTro"; "booking" -> b?.service?.title; else -> t.customerPhone },
                last?.body, last?.createdAt, t.unread(), b?.refCode, b?.service?.date, b?.service?.time, acc.threadClosed(t),
            )
        }.sortedByDescending { instant(it.lastMessageAt) }
        SkipperInboxResponse(items, items.sumOf { it.unread }, customersUnavailable = false)
    }

    get("chat/{id}") {
        val acc = acc
        val t = thread(param("id"), customer = false)
        t.read()
        val after = instant(query["after"])
        val b = acc.threadBooking(t)?.let(acc::bookingModel)
        SkipperBookingChatResponse(
            t.title, t.kind, acc.threadClosed(t),
            b?.let { SkipperChatBooking(it.refCode, it.guestName, it.service?.title, it.service?.date, it.service?.time, it.guests) },
            t.messages.lastOrNull { !it.mine }?.createdAt,
            t.messages.filter { m -> after == null || instant(m.createdAt)?.let { it > after } != false }
                .map { SkipperAdminChatMessage(it.id, it.sender, it.senderName, it.body, it.createdAt, it.mine) },
        )
    }

    post("chat") {
        val acc = acc
        val t = when {
            str("threadId") != null -> thread(str("threadId"), customer = false)
            str("kind") == "admin_operator" -> ChatThread(state.newId("th"), "admin", "Assistenza Skipper")
            else -> invalid("Conversazione non indicata.")
        }
        send(t)
        if (t !in acc.threads) acc.threads += t
        SkipperAdminSendResponse(true, t.id)
    }

    get("conversations/{id}") {
        val t = thread(param("id"), customer = true)
        t.read()
        SkipperCustomerChatResponse(t.id, null, t.customerName, t.customerPhone, t.messages.map { it.customerModel() })
    }

    post("conversations/{id}/messages") {
        SkipperCustomerSendResponse(send(thread(param("id"), customer = true)).customerModel())
    }
}
