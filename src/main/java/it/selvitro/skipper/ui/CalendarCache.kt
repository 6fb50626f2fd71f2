/*
 * Keeps calendar month responses in memory, one per month and boat query value, and lets
 * concurrent callers share a single in-progress load for the same key. Every public call except
 * clear first compares the token with the last value seen. A change, or clear(), bumps the
 * generation and empties both maps. fetch records the generation before loading and stores its
 * result only if the generation is unchanged afterwards. Waiters on the same key get the loader's
 * result, or its exception, through a shared CompletableDeferred.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.queryValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Cache in-memory delle pagine mese del calendario + deduplica in-flight.
 *
 * Chiave = (mese, contesto barca via [queryValue] del [BoatSelection]): caricamenti per barche
 * DIVERSE vanno tenuti separati.
 *
 * Puro e testabile (nessuna dipendenza Android/Compose): la sincronizzazione [token] e il
 * dedup in-flight sono il nucleo della correttezza.
 *
 * @param token fonte del "contesto dati". Se cambia, cache E in-flight si buttano: non
 *   servire mai dati di una sessione precedente.
 */
class CalendarCache(private val token: () -> Int = { 0 }) {

    private val entries = mutableMapOf<String, CalendarMonthResponse>()
    private val inflight = mutableMapOf<String, CompletableDeferred<CalendarMonthResponse>>()
    // Read at construction, so the first call made under the same token clears nothing.
    private var seen = token()
    // Generazione corrente. Un fetch che termina DOPO un cambio di contesto o un clear() ha gen
    // vecchio e NON deve rimettere nella cache dati di una sessione precedente.
    private var generation = 0

    // A month M and a selection whose queryValue is Q give the key "M|Q". The same month for
    // another boat therefore gets its own entry.
    private fun key(month: String, sel: BoatSelection): String = "$month|${sel.queryValue()}"

    // Cambio di contesto → butta cache e in-flight (nessun dato stantìo tra sessioni).
    private fun sync() {
        val now = token()
        if (now != seen) {
            seen = now
            // Any fetch that captured the old generation will now skip storing its result.
            generation++
            entries.clear()
            inflight.clear()
        }
    }

    /** I dati noti per questo (mese, barca), o null se mai caricati / contesto cambiato. */
    fun get(month: String, sel: BoatSelection): CalendarMonthResponse? {
        sync()
        return entries[key(month, sel)]
    }

    /** Memorizza l'ultimo stato noto del mese per la sua barca. */
    fun put(r: CalendarMonthResponse, sel: BoatSelection) {
        sync()
        entries[key(r.month, sel)] = r
    }

    /**
     * Carica il mese (key) tramite [load], DEDUPLICANDO: se un fetch per la stessa key è già in
     * volo, attende quello anziché spararne uno nuovo. [force] ignora l'in-flight.
     * Il return di [load] è ciò che viene cachato, solo se la generazione non è cambiata
     * durante il fetch.
     *
     * Cancellazione: se l'attesa dell'in-flight viene cancellata ma il chiamante è ancora
     * attivo (è stato annullato l'owner), si carica in proprio.
     */
    suspend fun fetch(
        month: String,
        sel: BoatSelection,
        force: Boolean,
        load: suspend () -> CalendarMonthResponse,
    ): CalendarMonthResponse {
        sync()
        val k = key(month, sel)
        inflight[k]?.takeIf { !force }?.let {
            try {
                // If the owner's load threw, await rethrows that same throwable here. Only a
                // CancellationException is caught.
                return it.await()
            } catch (e: CancellationException) {
                // Se la cancellazione è la nostra si propaga; altrimenti si prosegue col load.
                currentCoroutineContext().ensureActive()
            }
        }
        val started = generation
        val d = CompletableDeferred<CalendarMonthResponse>()
        inflight[k] = d
        try {
            val r = load()
            d.complete(r)
            // Cache SOLO se la generazione non è cambiata durante il fetch: un fetch di
            // un contesto abbandonato durante il volo non deve essere servito dopo.
            sync()
            if (started == generation) entries[k] = r
            return r
        } catch (e: Throwable) {
            // Catching Throwable also covers cancellation, so waiters are resumed with the failure
            // instead of suspending forever.
            d.completeExceptionally(e)
            throw e
        } finally {
            // Identity-guard: solo se l'entry è ancora nostra; se il cambio token l'ha già
            // rimpiazzata con un nuovo in-flight, non toccarla.
            if (inflight[k] === d) inflight.remove(k)
        }
    }

    /**
     * Invalidazione totale del contesto cachato: bumpa la generation (un [fetch] ancora in volo
     * NON viene memorizzato — il guard `started == generation`) e svuota entries/inflight,
     * così il primo caricamento successivo è sempre fresco.
     */
    fun clear() {
        // Does not update seen, so the token check at the next call still works independently.
        generation++
        entries.clear()
        inflight.clear()
    }
}
