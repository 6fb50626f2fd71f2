/*
 * Lets only one voucher action run at a time. begin() claims the gate and end() releases it.
 * running is Compose state, so UI that reads it or isBusy recomposes on each change.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Guarda anti-ri-tap del generatore voucher: una sola azione (salva, invia, anteprima)
 * alla volta può essere in corso.
 */
internal class VoucherActionGate {

    /** Azione in volo: null = nessuna. */
    var running: Action? by mutableStateOf(null)
        private set

    val isBusy: Boolean get() = running != null

    /**
     * Prova a partire. Torna false (= il tap viene scartato) se una QUALSIASI azione e' in
     * volo.
     */
    fun begin(action: Action): Boolean {
        // Rejects the tap whenever any action is running, including the same one, so a second Save
        // tap during a Save is dropped.
        if (running != null) return false
        running = action
        return true
    }

    /** Da chiamare a fine azione (anche su errore/annullo): libera la guardia. */
    fun end() {
        running = null
    }

    enum class Action { Save, Send, Preview }
}
