/*
 * Keeps a shared ordered list of back callbacks that callers add and remove; back() sends a press
 * to the newest enabled one.
 */
package androidx.activity.compose

/**
 * Registro desktop della back interna alla app: ogni [BackHandler] registra
 * qui la propria callback.
 */
object BackDispatcher {
    class Callback(
        var enabled: Boolean,
        var onBack: () -> Unit,
    )

    private val callbacks = mutableListOf<Callback>()

    internal fun add(callback: Callback) {
        callbacks += callback
    }

    internal fun remove(callback: Callback) {
        callbacks -= callback
    }

    /** Invoca la callback abilitata piu' recente; false se nessuna e' abilitata. */
    fun back(): Boolean {
        // Searching from the end makes the most recently added enabled callback take the press,
        // while disabled ones stay registered.
        val callback = callbacks.lastOrNull { it.enabled } ?: return false
        callback.onBack()
        return true
    }
}
