/*
 * Client-directory and voucher calls for the skipper app, written as SkipperApi extensions. Each
 * one hands operatorRequest a path, a response serializer and, where needed, a method, a query map
 * or a bkJson-encoded body. Clients are listed, created, updated and looked up by contact, while
 * vouchers are read, saved against a base version and sent. No state is kept between calls.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson
import it.selvitro.skipper.ui.VoucherFormState

// === Client Rubrica ===

suspend fun SkipperApi.clients(): ClientsResponse =
    operatorRequest("api/skipper-app/clients", ClientsResponse.serializer(), query = mapOf("all" to "1"))

/**
 * POSTs to the same collection path that clients() reads, and the reply carries the new id in an
 * OkIdResponse.
 */
suspend fun SkipperApi.createClient(body: ClientUpsertBody): OkIdResponse =
    operatorRequest("api/skipper-app/clients", OkIdResponse.serializer(), method = "POST",
        body = bkJson.encodeToString(ClientUpsertBody.serializer(), body))

/**
 * Reuses the create body type, so an update sends a whole ClientUpsertBody by PATCH to the
 * client's own path.
 */
suspend fun SkipperApi.updateClient(id: String, body: ClientUpsertBody): OkResponse =
    operatorRequest("api/skipper-app/clients/$id", OkResponse.serializer(), method = "PATCH",
        body = bkJson.encodeToString(ClientUpsertBody.serializer(), body))

/** Scheda cliente Skipper per telefono/email. */
suspend fun SkipperApi.clientSheet(phone: String?, email: String?): ClientSheet =
    operatorRequest("api/skipper-app/clients/by-contact", ClientSheet.serializer(),
        query = buildMap { if (!phone.isNullOrEmpty()) put("phone", phone); if (!email.isNullOrEmpty()) put("email", email) })

/**
 * The reply is decoded as ContactLogResponse and then dropped, so callers only learn that the
 * request returned.
 */
suspend fun SkipperApi.logContact(phone: String?, email: String?, channel: String, serviceId: String?) {
    operatorRequest("api/skipper-app/contact-log", ContactLogResponse.serializer(), method = "POST",
        body = bkJson.encodeToString(ContactLogBody.serializer(), ContactLogBody(phone, email, channel, serviceId)))
}

// === Voucher ===

suspend fun SkipperApi.voucher(serviceId: String): VoucherState =
    operatorRequest("api/skipper-app/services/$serviceId/voucher", VoucherState.serializer())

/** PATCH del voucher con la versione di base (`baseVersion`) nel corpo. */
suspend fun SkipperApi.saveVoucher(serviceId: String, form: VoucherFormState, baseVersion: Int): VoucherState =
    operatorRequest("api/skipper-app/services/$serviceId/voucher", VoucherState.serializer(),
        method = "PATCH", body = form.patchJson(baseVersion))

/**
 * The channels and the optional email travel together in one VoucherSendBody, posted to the
 * voucher's send subpath.
 */
suspend fun SkipperApi.sendVoucher(serviceId: String, channels: List<String>, email: String?): VoucherSendResponse =
    operatorRequest("api/skipper-app/services/$serviceId/voucher/send", VoucherSendResponse.serializer(),
        method = "POST", body = bkJson.encodeToString(VoucherSendBody.serializer(), VoucherSendBody(channels, email)))
