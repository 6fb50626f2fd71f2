/*
 * Extension functions on SkipperApi wrap the skipper-app chat endpoints: reads decode into typed
 * responses, and sends encode a small body with bkJson and POST it. Admin and booking threads
 * share one chat path and one send route, while customer conversations use their own paths.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson

/**
 * Always adds v=2 as a query parameter.
 */
suspend fun SkipperApi.messagesInbox(): SkipperInboxResponse =
    request(
        "api/skipper-app/messages",
        SkipperInboxResponse.serializer(),
        query = mapOf("v" to "2"),
    )

/**
 * Same path as bookingChat; only the serializer used to decode the reply differs.
 */
suspend fun SkipperApi.adminChat(threadId: String): SkipperAdminChatResponse =
    request("api/skipper-app/chat/$threadId", SkipperAdminChatResponse.serializer())

suspend fun SkipperApi.sendAdminMessage(
    threadId: String?,
    body: String,
): SkipperAdminSendResponse =
    request(
        "api/skipper-app/chat",
        SkipperAdminSendResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(
            AdminSendBody.serializer(),
            AdminSendBody(
                threadId,
                // Without a thread, the message opens a new one with the operator.
                if (threadId == null) "admin_operator" else null,
                body,
            ),
        ),
    )

/**
 * The after parameter is sent only when given; null sends no parameters at all.
 */
suspend fun SkipperApi.bookingChat(
    threadId: String,
    after: String? = null,
): SkipperBookingChatResponse =
    request(
        "api/skipper-app/chat/$threadId",
        SkipperBookingChatResponse.serializer(),
        query = if (after != null) mapOf("after" to after) else emptyMap(),
    )

/**
 * The thread is never null here, so the second AdminSendBody field is always null.
 */
suspend fun SkipperApi.sendBookingMessage(
    threadId: String,
    body: String,
): SkipperAdminSendResponse = sendAdminMessage(threadId, body)

suspend fun SkipperApi.customerChat(id: String): SkipperCustomerChatResponse =
    request("api/skipper-app/conversations/$id", SkipperCustomerChatResponse.serializer())

/**
 * Unlike admin sends, the conversation id goes in the path and the body carries only the text.
 */
suspend fun SkipperApi.sendCustomerMessage(
    id: String,
    body: String,
): SkipperCustomerSendResponse =
    request(
        "api/skipper-app/conversations/$id/messages",
        SkipperCustomerSendResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(CustomerSendBody.serializer(), CustomerSendBody(body)),
    )
