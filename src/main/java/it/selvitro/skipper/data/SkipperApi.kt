/*
 * Wraps the skipper REST endpoints in suspend functions that build a JSON or query request, call
 * the server and decode the reply into a serializable model. Almost every endpoint goes through
 * request, which gets a fresh access token from the auth store, sends it as a bearer header on the
 * IO dispatcher, and turns each HTTP status into a specific SkipperApiException. The operator
 * endpoints go through operatorRequest instead: the token and 401 handling are the same, but every
 * other failure becomes an OperatorApiFault carrying the server's fault fields. Onboarding skips
 * authentication entirely. The voucher download attaches the token only to hosts that
 * sendsBearerTo approves. The store, base URL and OkHttp client are shared by every call, so one
 * instance can serve all screens.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client REST dell'API skipper (`api/skipper-app/....`): aggiunge l'header
 * `Authorization: Bearer <access token>`, decodifica i payload e mappa gli errori in
 * [SkipperApiException]. Su 401 prova un'unica retry dopo `auth.refresh()`.
 */
class SkipperApi(
    private val auth: SkipperAuthStore,
    /** URL base senza slash finale. */
    internal val baseUrl: String = SkipperConfig.apiBase,
    internal val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * A single JSON media type shared by request, operatorRequest and onboard for every request
     * body they send.
     */
    internal val jsonMediaType = "application/json".toMediaType()

    /** Esegue la richiesta su `<baseUrl>/<path>` e decodifica la risposta. */
    suspend fun <T> request(
        path: String,
        serializer: KSerializer<T>,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        allowRetry: Boolean = true,
    ): T {
        // The token is fetched before moving to the IO dispatcher. Network failures while
        // refreshing become Offline, and any other refresh failure becomes Unauthorized, so
        // callers never see the store's own exceptions.
        val token = try {
            auth.refreshIfNeeded()
        } catch (e: IOException) {
            throw SkipperApiException.Offline()
        } catch (e: Exception) {
            throw SkipperApiException.Unauthorized()
        }

        // OkHttp's execute() blocks the thread, so building the request, running the call and
        // decoding the reply all happen on Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            // baseUrl has no trailing slash and paths have no leading slash, so exactly one slash
            // joins them. For example, planning(date) gives
            // "<baseUrl>/api/skipper-app/planning?date=<date>", and addQueryParameter
            // percent-encodes each key and value.
            val url = "$baseUrl/$path".toHttpUrl().newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()

            // Content-Type is set even on requests that carry no body. The Authorization header
            // always uses the token obtained at the top of this call.
            val reqBuilder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("User-Agent", "SelviTroSkipper/1.0 Android")

            // POST, PUT and PATCH callers must pass a body, because OkHttp's builder rejects a
            // null body for those methods. That is why collectBooking and openBookingChat send
            // "{}".
            if (body != null) {
                reqBuilder.method(method, body.toRequestBody(jsonMediaType))
            } else {
                // GET and DELETE go out with no body at all.
                reqBuilder.method(method, null)
            }

            // Only transport failures such as timeouts or no connection become Offline. Any HTTP
            // status, including errors, falls through to the status mapping below.
            val response = try {
                client.newCall(reqBuilder.build()).execute()
            } catch (e: IOException) {
                throw SkipperApiException.Offline()
            }

            // use closes the response on every branch, including the ones that throw. The retry on
            // 401 runs inside this block.
            response.use { resp ->
                /** Testo d'errore del server, se il corpo è un [SkipperErrorPayload]. */
                fun payloadText(respBody: String): String? = runCatching {
                    bkJson.decodeFromString(SkipperErrorPayload.serializer(), respBody)
                }.getOrNull()?.text

                // The body can be read only once, so it is taken as text here and then shared by
                // the success decoder and every error branch. A missing body becomes the empty
                // string.
                val text = resp.body?.string().orEmpty()
                // Statuses are checked in this order: 2xx decodes, 401 retries, and 403, 404, 422
                // and 429 each get their own exception. Anything else, such as 500, becomes Server
                // carrying the code and any server text.
                when (resp.code) {
                    in 200..299 -> {
                        try {
                            // A 2xx reply whose body does not match the expected serializer is
                            // reported as Decoding rather than as a server error.
                            bkJson.decodeFromString(serializer, text)
                        } catch (e: Exception) {
                            throw SkipperApiException.Decoding()
                        }
                    }
                    // The first 401 forces a refresh and repeats the identical call with
                    // allowRetry set to false. A second 401 therefore throws Unauthorized instead
                    // of looping. A failed refresh becomes Offline or Unauthorized, as at the top.
                    401 -> {
                        if (!allowRetry) throw SkipperApiException.Unauthorized()
                        // Refresh reattivo e un'unica retry.
                        bearerToken(force = true)
                        request(path, serializer, method, query, body, allowRetry = false)
                    }
                    403 -> throw SkipperApiException.Forbidden()
                    // The message is the server's text only when the body parses as a
                    // SkipperErrorPayload. Otherwise it is null.
                    404 -> throw SkipperApiException.NotFound(payloadText(text))
                    // A body like {"error":"not_ready","text":...,"missing":...} produces NotReady
                    // with the missing list. Any other 422, including one whose body is
                    // unreadable, produces Validation with the server text or the default "Dati
                    // non validi.".
                    422 -> {
                        val payload = runCatching {
                            bkJson.decodeFromString(SkipperErrorPayload.serializer(), text)
                        }.getOrNull()
                        val message = payload?.text ?: "Dati non validi."
                        // The equality check can only succeed when payload is non-null, which is
                        // what lets payload.missing be read here without a null check.
                        if (payload?.error == "not_ready") {
                            throw SkipperApiException.NotReady(message, payload.missing)
                        }
                        throw SkipperApiException.Validation(message)
                    }
                    // 429 is raised as RateLimited without reading the body. Nothing here waits or
                    // retries.
                    429 -> throw SkipperApiException.RateLimited()
                    else -> throw SkipperApiException.Server(resp.code, payloadText(text))
                }
            }
        }
    }

    // ---- Endpoint -----------------------------------------------------------------------

    /** Registra il token push del dispositivo. */
    suspend fun registerPushToken(token: String, platform: String = "android"): OkResponse = request(
        "api/skipper-app/push-token",
        OkResponse.serializer(),
        method = "POST",
        body = buildJsonObject {
            // The body is built by hand as {"platform":...,"token":...}. platform defaults to
            // "android".
            put("platform", JsonPrimitive(platform))
            put("token", JsonPrimitive(token))
        }.toString(),
    )

    /**
     * The home request always sends next=upcoming, and callers cannot change it.
     */
    suspend fun home(): SkipperHomeData = request(
        "api/skipper-app/home", SkipperHomeData.serializer(), query = mapOf("next" to "upcoming")
    )

    // ---- Centro comando escursioni: flotta/planning operativi ---------------------------

    suspend fun planning(date: String): PlanningDayResponse = request(
        "api/skipper-app/planning", PlanningDayResponse.serializer(), query = mapOf("date" to date)
    )

    /**
     * AssignBoatBody is built from positional arguments, so the order kind, id, boatId, fromBoatId
     * must match its constructor. fromBoatId may be null.
     */
    suspend fun assignBoat(kind: String, id: String, boatId: String, fromBoatId: String?): OkResponse = request(
        "api/skipper-app/planning/assign-boat",
        OkResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(
            AssignBoatBody.serializer(), AssignBoatBody(kind, id, boatId, fromBoatId)
        ),
    )

    /**
     * Reads the closures for the selected boats, optionally limited to a range. The same path is
     * used with POST by mutateClosures.
     */
    suspend fun closures(
        selection: BoatSelection,
        from: String? = null,
        to: String? = null,
    ): ClosuresSummary = request(
        "api/skipper-app/fleet/closures",
        ClosuresSummary.serializer(),
        query = buildMap {
            // boatIds is always sent, in whatever form selection.queryValue() produces.
            put("boatIds", selection.queryValue())
            // The range is sent only when both ends are given. With from set but to null, neither
            // parameter goes out and the server receives no range.
            if (from != null && to != null) {
                put("from", from)
                put("to", to)
            }
        },
    )

    /** Vista calendario mensile. */
    suspend fun calendar(month: String, selection: BoatSelection): CalendarMonthResponse =
        request(
            "api/skipper-app/calendar",
            CalendarMonthResponse.serializer(),
            query = mapOf("month" to month, "boatIds" to selection.queryValue()),
        )

    /**
     * Close and reopen differ only in the action string passed to mutateClosures.
     */
    suspend fun closeBoats(selection: BoatSelection, from: String, to: String): ClosuresMutation =
        mutateClosures(selection, from, to, action = "close")

    suspend fun reopenBoats(selection: BoatSelection, from: String, to: String): ClosuresMutation =
        mutateClosures(selection, from, to, action = "reopen")

    /**
     * Shared by closeBoats and reopenBoats. It POSTs to the same fleet/closures path that closures
     * reads with GET.
     */
    private suspend fun mutateClosures(
        selection: BoatSelection,
        from: String,
        to: String,
        action: String,
    ): ClosuresMutation {
        // boatIds goes in as the JSON form of the selection rather than the query string used by
        // the GET. The range and the action ("close" or "reopen") are required here.
        val body = buildJsonObject {
            put("boatIds", selection.toJson())
            put("from", JsonPrimitive(from))
            put("to", JsonPrimitive(to))
            put("action", JsonPrimitive(action))
        }
        return request(
            "api/skipper-app/fleet/closures",
            ClosuresMutation.serializer(),
            method = "POST",
            body = body.toString(),
        )
    }

    /** Servizi delle barche nella data [date]. */
    suspend fun services(date: String): BoatServicesResponse = request(
        "api/skipper-app/services", BoatServicesResponse.serializer(), query = mapOf("date" to date)
    )

    /** Agenda delle partenze dei prossimi [days] giorni. */
    suspend fun upcomingDepartures(days: Int = 7): UpcomingDeparturesResponse = request(
        "api/skipper-app/departures", UpcomingDeparturesResponse.serializer(), query = mapOf("days" to days.toString())
    )

    /**
     * The key is form-encoded with URLEncoder before it goes into the path, so a "/" inside the
     * key becomes "%2F" and stays inside a single path segment.
     */
    suspend fun departure(key: String): DepartureDetail = request(
        "api/skipper-app/departures/${URLEncoder.encode(key, "UTF-8")}", DepartureDetail.serializer()
    )

    /**
     * The charter body is serialized whole from CharterCreateBody.
     */
    suspend fun createCharter(body: CharterCreateBody): CharterCreateResponse = request(
        "api/skipper-app/charters",
        CharterCreateResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(CharterCreateBody.serializer(), body),
    )

    /**
     * The hostResponse may be null. fieldsJson decides how a null field is written.
     */
    suspend fun confirmCharter(id: String, hostResponse: String? = null): CharterDecisionResponse = request(
        "api/skipper-app/charters/$id/confirm",
        CharterDecisionResponse.serializer(),
        method = "POST",
        body = fieldsJson(mapOf("hostResponse" to hostResponse)),
    )

    /**
     * Same shape as confirmCharter; only the final path segment differs.
     */
    suspend fun declineCharter(id: String, hostResponse: String? = null): CharterDecisionResponse = request(
        "api/skipper-app/charters/$id/decline",
        CharterDecisionResponse.serializer(),
        method = "POST",
        body = fieldsJson(mapOf("hostResponse" to hostResponse)),
    )

    /** Risponde alla richiesta [id] con il testo [hostResponse], senza decidere. */
    suspend fun replyToRequest(id: String, hostResponse: String): ReplyResponse = request(
        "api/skipper-app/charters/$id/reply",
        ReplyResponse.serializer(),
        method = "POST",
        body = fieldsJson(mapOf("hostResponse" to hostResponse)),
    )

    /** Dettaglio della prenotazione [id]. */
    suspend fun booking(id: String): BkBookingResponse = request(
        "api/skipper-app/bookings/$id", BkBookingResponse.serializer()
    )

    /** Riscossione della prenotazione [id]. */
    suspend fun collectBooking(id: String): BkCollectResponse = request(
        "api/skipper-app/bookings/$id/collect", BkCollectResponse.serializer(), method = "POST", body = "{}"
    )

    /** Apre la chat legata alla prenotazione [id]. */
    suspend fun openBookingChat(id: String): BkBookingChatOpen = request(
        "api/skipper-app/bookings/$id/chat", BkBookingChatOpen.serializer(), method = "POST", body = "{}"
    )

    /** Crea posti sulla partenza [departureKey]. */
    suspend fun createSeats(departureKey: String, fields: Map<String, Any?>): SeatCreateResponse = request(
        "api/skipper-app/departures/${URLEncoder.encode(departureKey, "UTF-8")}/seats",
        SeatCreateResponse.serializer(),
        method = "POST",
        body = fieldsJson(fields),
    )

    /** Richieste operative. */
    suspend fun requests(): RequestsResponse = request(
        "api/skipper-app/requests", RequestsResponse.serializer()
    )

    /** Inbox "gare" dell'armatura. */
    suspend fun gare(): GareResponse = operatorRequest(
        "api/skipper-app/gare", GareResponse.serializer()
    )

    /**
     * Offre un job da una **barca specifica** (`inventoryId`) dell'armatura; `net` e
     * `confirmLowPrice` vengono inviati solo se presenti.
     */
    suspend fun offerGara(
        jobId: String,
        inventoryId: String,
        net: Double?,
        confirmLowPrice: Boolean = false,
    ): GaraOfferResponse = operatorRequest(
        "api/skipper-app/gare/$jobId/offer", GaraOfferResponse.serializer(), method = "POST",
        body = fieldsJson(buildMap {
            // inventoryId is always sent and names the specific boat making the offer.
            put("inventoryId", inventoryId)
            // With net null, the body carries no net field at all.
            if (net != null) put("net", net)
            // The flag is sent only when it is true. For example, net=null with
            // confirmLowPrice=false gives a body containing inventoryId alone.
            if (confirmLowPrice) put("confirmLowPrice", true)
        }),
    )

    /** Rinuncia al job [jobId]. */
    suspend fun declineGara(jobId: String) {
        // The OkResponse is discarded. No body is passed, so operatorRequest sends "{}" for this
        // POST, and any non-2xx reply throws OperatorApiFault.
        operatorRequest(
            "api/skipper-app/gare/$jobId/decline", OkResponse.serializer(), method = "POST",
        )
    }

    /** Meteo della data [date]. */
    suspend fun weather(date: String): WeatherDay = request(
        "api/skipper-app/weather", WeatherDay.serializer(), query = mapOf("date" to date)
    )

    /** Porti per il carburante. */
    suspend fun fuelPorts(): FuelPortsResponse = request(
        "api/skipper-app/fuel/ports", FuelPortsResponse.serializer()
    )

    /** Profilo dello skipper. */
    suspend fun profile(): SkipperProfile = request(
        "api/skipper-app/profile", SkipperProfile.serializer()
    )

    /** Aggiorna il profilo dello skipper. */
    suspend fun updateProfile(body: SkipperProfileUpdate): OkResponse = request(
        "api/skipper-app/profile", OkResponse.serializer(), method = "PATCH",
        body = bkJson.encodeToString(SkipperProfileUpdate.serializer(), body),
    )

    /** Cambia la password di accesso dell'app. */
    suspend fun changePassword(body: ChangePasswordBody): OkResponse = request(
        "api/skipper-app/settings/password", OkResponse.serializer(), method = "PUT",
        body = bkJson.encodeToString(ChangePasswordBody.serializer(), body),
    )

    /** Impostazioni di prenotazione diretta. */
    suspend fun directBooking(): DirectBookingSettings = request(
        "api/skipper-app/settings/direct-booking", DirectBookingSettings.serializer()
    )

    /** Aggiorna le impostazioni di prenotazione diretta. */
    suspend fun patchDirectBooking(body: DirectBookingPatch): DirectBookingSettings = request(
        "api/skipper-app/settings/direct-booking", DirectBookingSettings.serializer(), method = "PATCH",
        body = bkJson.encodeToString(DirectBookingPatch.serializer(), body),
    )

    /** Impostazioni dello skipper. */
    suspend fun settings(): SkipperSettings = request(
        "api/skipper-app/settings", SkipperSettings.serializer()
    )

    /** Aggiorna le impostazioni dello skipper. */
    suspend fun patchSettings(body: SettingsPatchBody): OkResponse = request(
        "api/skipper-app/settings", OkResponse.serializer(), method = "PATCH",
        body = bkJson.encodeToString(SettingsPatchBody.serializer(), body),
    )

    // ---- Carburante ---------------------------------------------------------------------

    /**
     * Stima carburante per un viaggio. Spedisce `from`/`to`/`boatId` (+`nm`), e
     * `roundTrip=0` se il viaggio è di sola andata.
     */
    suspend fun fuelEstimate(
        from: String,
        to: String,
        boatId: String,
        nm: Double? = null,
        roundTrip: Boolean = true,
    ): FuelEstimate = request(
        "api/skipper-app/fuel/estimate",
        FuelEstimate.serializer(),
        query = buildMap {
            // from, to and boatId are always sent as query parameters.
            put("from", from)
            put("to", to)
            put("boatId", boatId)
            // nm is sent using Double.toString, so 12.5 becomes "12.5".
            if (nm != null) put("nm", nm.toString())
            // Only a one-way trip adds roundTrip=0. For a round trip the parameter is left out.
            if (!roundTrip) put("roundTrip", "0")
        },
    )

    /** Salva il consumo della barca [boatId] (PATCH `fuelLpnm`). */
    suspend fun setFuelLpnm(boatId: String, fuelLpnm: Double): OkResponse = request(
        "api/skipper-app/fleet/$boatId", OkResponse.serializer(), method = "PATCH",
        body = bkJson.encodeToString(FleetPatchBody.serializer(), FleetPatchBody(fuelLpnm = fuelLpnm)),
    )

    // ---- Flotta -------------------------------------------------------------------------

    /** Elenco della flotta. */
    suspend fun fleet(): FleetResponse = request(
        "api/skipper-app/fleet", FleetResponse.serializer()
    )

    /** Imposta la modalità di prenotazione della barca con `PATCH fleet/{boatId}`. */
    suspend fun setBookingMode(boatId: String, mode: String): OkResponse = request(
        "api/skipper-app/fleet/$boatId", OkResponse.serializer(), method = "PATCH",
        body = bkJson.encodeToString(FleetPatchBody.serializer(), FleetPatchBody(mode)),
    )

    /**
     * A general PATCH on fleet/{boatId}. setFuelLpnm and setBookingMode hit the same path, each
     * with a FleetPatchBody holding just one field.
     */
    suspend fun patchFleet(boatId: String, body: FleetPatchBody): OkResponse = request(
        "api/skipper-app/fleet/$boatId", OkResponse.serializer(), method = "PATCH",
        body = bkJson.encodeToString(FleetPatchBody.serializer(), body),
    )

    /** Dettaglio della barca [boatId]. */
    suspend fun boatDetail(boatId: String): BoatDetailResponse = request(
        "api/skipper-app/fleet/$boatId", BoatDetailResponse.serializer()
    )

    /** Salva la barca [boatId] con `PUT`, passando [submit] nel corpo. */
    suspend fun saveBoat(
        boatId: String,
        body: BoatInputBody,
        submit: Boolean = false,
    ): BoatSaveResponse = request(
        "api/skipper-app/fleet/$boatId", BoatSaveResponse.serializer(),
        method = "PUT", body = boatInputJson(body, submit),
    )

    /**
     * Creating a boat POSTs to the fleet collection, while saveBoat PUTs to the boat's own path.
     * Both build the body through boatInputJson with the same submit flag.
     */
    suspend fun createBoat(body: BoatInputBody, submit: Boolean = false): BoatSaveResponse =
        request(
            "api/skipper-app/fleet", BoatSaveResponse.serializer(),
            method = "POST", body = boatInputJson(body, submit),
        )

    /** Pubblica o ritira la barca [boatId]. */
    suspend fun publishBoat(boatId: String, publish: Boolean): PublishResponse = request(
        "api/skipper-app/fleet/$boatId/publish", PublishResponse.serializer(),
        method = "POST", body = bkJson.encodeToString(PublishBody.serializer(), PublishBody(publish)),
    )

    /** Carica un'immagine codificata in base64. */
    suspend fun uploadMedia(imageBase64: String): MediaUploadResponse = request(
        "api/skipper-app/media", MediaUploadResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(MediaUploadBody.serializer(), MediaUploadBody(imageBase64)),
    )

    /** Listino della barca [boatId]. */
    suspend fun listino(boatId: String): ListinoResponse = request(
        "api/skipper-app/fleet/$boatId/listino", ListinoResponse.serializer()
    )

    /** Salva le celle del listino; ritorna `onSale` della risposta. */
    suspend fun saveListino(boatId: String, cells: List<ListinoCell>): Int = request(
        "api/skipper-app/fleet/$boatId/listino", ListinoSaveResponse.serializer(),
        method = "PUT", body = listinoBodyJson(cells),
    ).onSale

    /** Catalogo prodotti barca. */
    suspend fun products(): BoatProductsResponse = request(
        "api/skipper-app/products", BoatProductsResponse.serializer()
    )

    /**
     * Reads one product from the catalog by id.
     */
    suspend fun productDetail(productId: String): BoatProductDetailResponse = request(
        "api/skipper-app/products/$productId", BoatProductDetailResponse.serializer()
    )

    /**
     * Creating a product POSTs to the products collection. saveProduct PATCHes the item's own path
     * with the same body type.
     */
    suspend fun createProduct(body: BoatProductInputBody): BoatProductSaveResponse = request(
        "api/skipper-app/products", BoatProductSaveResponse.serializer(),
        method = "POST", body = bkJson.encodeToString(BoatProductInputBody.serializer(), body),
    )

    /**
     * Updates an existing product with PATCH, reusing the body type used for creation.
     */
    suspend fun saveProduct(productId: String, body: BoatProductInputBody): BoatProductSaveResponse =
        request(
            "api/skipper-app/products/$productId", BoatProductSaveResponse.serializer(),
            method = "PATCH", body = bkJson.encodeToString(BoatProductInputBody.serializer(), body),
        )

    /**
     * Uses the same PublishBody as publishBoat, but replies with a plain OkResponse.
     */
    suspend fun publishProduct(productId: String, publish: Boolean): OkResponse = request(
        "api/skipper-app/products/$productId/publish", OkResponse.serializer(),
        method = "POST", body = bkJson.encodeToString(PublishBody.serializer(), PublishBody(publish)),
    )

    /**
     * ProposeBody is built positionally: kind, name, meetingPoint, fromDepartureId. Both optional
     * fields may be null.
     */
    suspend fun proposeCatalogItem(
        kind: String,
        name: String,
        meetingPoint: String? = null,
        fromDepartureId: String? = null,
    ): ProposeResponse = request(
        "api/skipper-app/catalog-proposals", ProposeResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(
            ProposeBody.serializer(),
            ProposeBody(kind, name, meetingPoint, fromDepartureId),
        ),
    )

    // ---- Rubrica condivisa -------------------------------------------------------------

    /** Rubrica delle controparti, filtrabile per [kind]; con [all] invia `all=1`. */
    suspend fun counterparts(kind: String? = null, all: Boolean = false): CounterpartsResponse =
        request(
            "api/skipper-app/counterparts",
            CounterpartsResponse.serializer(),
            query = buildMap {
                // kind is sent only when given, and all=1 only when all is true. With the
                // defaults, the query is empty.
                if (kind != null) put("kind", kind)
                if (all) put("all", "1")
            },
        )

    /**
     * Creates a counterpart from a free-form field map serialized by fieldsJson.
     */
    suspend fun createCounterpart(fields: Map<String, Any?>): CounterpartResponse = request(
        "api/skipper-app/counterparts",
        CounterpartResponse.serializer(),
        method = "POST",
        body = fieldsJson(fields),
    )

    /**
     * Updates the counterpart's fields with PATCH on its own path, using the same field map as
     * creation.
     */
    suspend fun updateCounterpart(id: String, fields: Map<String, Any?>): CounterpartResponse =
        request(
            "api/skipper-app/counterparts/$id",
            CounterpartResponse.serializer(),
            method = "PATCH",
            body = fieldsJson(fields),
        )

    /**
     * Both archiving and restoring use DELETE on the same path, with no body. restore=true only
     * adds restore=1 to the query.
     */
    suspend fun archiveCounterpart(id: String, restore: Boolean = false): OkResponse = request(
        "api/skipper-app/counterparts/$id",
        OkResponse.serializer(),
        method = "DELETE",
        query = if (restore) mapOf("restore" to "1") else emptyMap(),
    )

    // ---- Costi esterni (forniture) -----------------------------------------------------

    suspend fun extServicesByMonth(month: String): ExtServicesResponse = request(
        "api/skipper-app/ext-services", ExtServicesResponse.serializer(), query = mapOf("month" to month)
    )

    /**
     * Same endpoint as extServicesByMonth, filtered by a single date instead of a month.
     */
    suspend fun extServicesByDate(date: String): ExtServicesResponse = request(
        "api/skipper-app/ext-services", ExtServicesResponse.serializer(), query = mapOf("date" to date)
    )

    /**
     * Reads one external service by id.
     */
    suspend fun extService(id: String): ExtServiceResponse = request(
        "api/skipper-app/ext-services/$id", ExtServiceResponse.serializer()
    )

    /**
     * Creates an external service from a free-form field map.
     */
    suspend fun createExtService(fields: Map<String, Any?>): ExtServiceResponse = request(
        "api/skipper-app/ext-services", ExtServiceResponse.serializer(), method = "POST",
        body = fieldsJson(fields),
    )

    /**
     * PATCHes only the fields present in the map onto the service with the given id.
     */
    suspend fun updateExtService(id: String, fields: Map<String, Any?>): ExtServiceResponse = request(
        "api/skipper-app/ext-services/$id", ExtServiceResponse.serializer(), method = "PATCH",
        body = fieldsJson(fields),
    )

    /**
     * A DELETE with no body, which the GET-or-DELETE branch of request allows.
     */
    suspend fun deleteExtService(id: String): OkResponse = request(
        "api/skipper-app/ext-services/$id", OkResponse.serializer(), method = "DELETE"
    )

    /** Registra l'incasso di una fornitura. */
    suspend fun collectExtService(id: String, amount: Double?): ExtServiceResponse = request(
        "api/skipper-app/ext-services/$id/collect", ExtServiceResponse.serializer(), method = "POST",
        body = fieldsJson(mapOf("amount" to amount)),
    )

    // ---- Contabilità --------------------------------------------------------------------

    /** Contabilità dell'anno [year], eventualmente ristretta al mese [month]. */
    suspend fun accounting(
        year: Int,
        month: String? = null,
        filter: String = "all",
    ): SkipperAccounting = request(
        "api/skipper-app/accounting",
        SkipperAccounting.serializer(),
        query = buildMap {
            // year and filter are always sent, and filter defaults to "all". month is added only
            // when it is non-null.
            put("year", year.toString())
            put("filter", filter)
            if (month != null) put("month", month)
        },
    )

    /** Salda il servizio [serviceId] per [party]. */
    suspend fun settle(serviceId: String, party: String): OkResponse = request(
        "api/skipper-app/accounting/settle",
        OkResponse.serializer(),
        method = "POST",
        body = fieldsJson(mapOf("serviceId" to serviceId, "party" to party)),
    )

    // ---- Registrazione armatura ---------------------------------------------------------

    /** Registra l'armatura e restituisce la risposta di onboarding. */
    suspend fun onboard(payload: OnboardPayload): OnboardResponse = withContext(Dispatchers.IO) {
        // Onboarding sends no Authorization header, never refreshes the token and has no 401
        // retry: performOnboard posts it and maps the reply.
        performOnboard(payload)
    }

    /**
     * Come [request], ma ogni risposta non 2xx (salvo il 401 con retry) diventa un
     * [OperatorApiFault] con i campi del corpo d'errore.
     */
    suspend fun <T> operatorRequest(
        path: String,
        serializer: KSerializer<T>,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        allowRetry: Boolean = true,
    ): T {
        // Same token handling as request, but through the shared bearerToken helper.
        val token = bearerToken()
        // As in request, the blocking call and decoding run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // URL building is the same as in request. The base URL and path are joined with one
            // slash, and query values are percent-encoded.
            val url = "$baseUrl/$path".toHttpUrl().newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()
            // Unlike request, any non-GET method gets a body even when the caller passes none,
            // defaulting to "{}". That is why declineGara can POST without a body.
            val builder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("User-Agent", "SelviTroSkipper/1.0 Android")
                .method(method, if (method == "GET") null else (body ?: "{}").toRequestBody(jsonMediaType))
            // Transport failures become Offline. HTTP statuses are handled below.
            val response = try {
                client.newCall(builder.build()).execute()
            } catch (_: IOException) {
                throw SkipperApiException.Offline()
            }
            response.use { resp ->
                val raw = resp.body?.string().orEmpty()
                when {
                    // The 401 handling matches request: one refresh, one retry with allowRetry
                    // false, a second 401 throws Unauthorized, and a failed refresh maps the same.
                    resp.code == 401 -> {
                        if (!allowRetry) throw SkipperApiException.Unauthorized()
                        bearerToken(force = true)
                        operatorRequest(path, serializer, method, query, body, allowRetry = false)
                    }
                    // Every other non-2xx status, including 403, 404, 422 and 429, becomes an
                    // OperatorApiFault carrying the real status code.
                    resp.code !in 200..299 -> {
                        // An error body that is not a FaultPayload still produces a fault, with
                        // null error, message and bounds.
                        val fault = runCatching {
                            bkJson.decodeFromString(FaultPayload.serializer(), raw)
                        }.getOrNull()
                        // emailMissing collapses to false whenever it is null or the body could
                        // not be parsed. minNet and maxNet pass through unchanged and may be null.
                        throw OperatorApiFault(
                            resp.code, fault?.error, fault?.message,
                            fault?.emailMissing == true,
                            fault?.minNet, fault?.maxNet,
                        )
                    }
                    else -> try {
                        // A 2xx reply that does not match the serializer is reported as Decoding,
                        // the same as in request.
                        bkJson.decodeFromString(serializer, raw)
                    } catch (_: Exception) {
                        throw SkipperApiException.Decoding()
                    }
                }
            }
        }
    }

    /** Token di accesso aggiornato; errori di rete → Offline, altri errori → Unauthorized. */
    private suspend fun bearerToken(force: Boolean = false): String =
        try {
            // Network errors during the refresh become Offline, and any other failure becomes
            // Unauthorized. [force] refreshes even a token that has not expired, as after a 401.
            if (force) auth.refresh() else auth.refreshIfNeeded()
        } catch (e: IOException) {
            throw SkipperApiException.Offline()
        } catch (e: Exception) {
            throw SkipperApiException.Unauthorized()
        }

    /**
     * Scarica il PDF del voucher in [dir] col nome [fileName]. Il bearer viene inviato solo
     * se `sendsBearerTo` lo consente rispetto a [baseUrl].
     */
    suspend fun downloadPdf(url: String, dir: File, fileName: String): File {
        // A URL that cannot be parsed fails with the same 502 fault used for a failed download,
        // before any token refresh or network call happens.
        val target = url.toHttpUrlOrNull()
            ?: throw OperatorApiFault(502, null, "Il PDF del voucher non si è scaricato: riprova.")
        // The token is fetched, and possibly refreshed, only when sendsBearerTo approves the
        // target against baseUrl. For any other host, no Authorization header is sent.
        val token = if (sendsBearerTo(target, baseUrl.toHttpUrl())) bearerToken() else null
        // The blocking download, its checks and the file write run on the IO dispatcher.
        return withContext(Dispatchers.IO) { performPdfDownload(target, token, dir, fileName) }
    }

    /** Campi del corpo d'errore delle richieste operatore. */
    @Serializable
    private data class FaultPayload(
        val error: String? = null,
        val message: String? = null,
        val emailMissing: Boolean? = null,
        val minNet: Double? = null,
        val maxNet: Double? = null,
    )

}

/**
 * JSON back-end for the Skipper onboarding calls (defaults and nulls are always encoded).
 */
val OnboardJson: Json = Json { encodeDefaults = true; explicitNulls = true }
/**
 * Sent unchanged as the durations list in every listino PUT body.
 */
val LISTINO_KNOWN_DURATIONS = listOf("full", "half", "sunset", "h1", "h2", "h3", "h4")
/**
 * With explicitNulls set, a null cell field is written as null rather than left out.
 */
private val ListinoJson: Json = Json { encodeDefaults = true; explicitNulls = true }

/** Serialize a free-form field map to a `{key: value}` JSON object (mixed
 *  string/number/bool/null values; anything else is sent as its string form). */
fun fieldsJson(fields: Map<String, Any?>): String = bkJson.encodeToString(
    JsonObject.serializer(),
    buildJsonObject {
        fields.forEach { (k, v) ->
            put(
                k,
                when (v) {
                    // A null value is kept as a JSON null, so the key stays in the object.
                    null -> JsonNull
                    is String -> JsonPrimitive(v)
                    is Int -> JsonPrimitive(v)
                    is Double -> JsonPrimitive(v)
                    is Boolean -> JsonPrimitive(v)
                    else -> JsonPrimitive(v.toString())
                },
            )
        }
    },
)

/** The [BoatInputBody] fields plus `submit: true` when [submit] is set (absent otherwise). */
fun boatInputJson(body: BoatInputBody, submit: Boolean): String {
    // Encoding to a JsonObject first lets the extra key be added after the body's own fields.
    val obj = bkJson.encodeToJsonElement(BoatInputBody.serializer(), body).jsonObject
    return bkJson.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            obj.forEach { (k, v) -> put(k, v) }
            // With submit false the key is left out, not sent as false.
            if (submit) put("submit", JsonPrimitive(true))
        },
    )
}

/** Serialize a [ListinoPutBody] to the PUT body (explicit nulls so cleared cells are sent as
 *  `null`). */
fun listinoBodyJson(cells: List<ListinoCell>): String =
    ListinoJson.encodeToString(
        ListinoPutBody.serializer(),
        ListinoPutBody(cells, LISTINO_KNOWN_DURATIONS),
    )

/** True when a request to [target] should carry the bearer token to [base] — the same scheme and
 *  the same site (ignoring a leading "www."). */
fun sendsBearerTo(target: HttpUrl, base: HttpUrl): Boolean {
    fun site(host: String) = host.removePrefix("www.")
    // Ports and paths are not compared, and "http" against "https" gives false.
    return target.scheme == base.scheme && site(target.host) == site(base.host)
}
