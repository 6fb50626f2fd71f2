/*
 * Ties a composable's lifetime to a registration in BackDispatcher, keeping one callback object
 * per call site and refreshing its enabled flag after each recomposition.
 */
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Registra una callback di back mantenendo invariata l'API comune. Il callback
 * aggiornato e l'abilitazione vengono applicati tramite SideEffect.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // The callback reads the latest onBack through this state, so a new lambda takes effect
    // without re-registering.
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember {
        BackDispatcher.Callback(enabled = enabled) { currentOnBack.value() }
    }
    SideEffect { callback.enabled = enabled }

    DisposableEffect(callback) {
        BackDispatcher.add(callback)
        onDispose { BackDispatcher.remove(callback) }
    }
}
