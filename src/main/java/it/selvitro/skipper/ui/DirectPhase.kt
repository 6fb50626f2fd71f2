/*
 * The possible states of a direct flow: loading, ready, not ready, or failed with a message.
 */
package it.selvitro.skipper.ui

internal sealed interface DirectPhase {
    data object Loading : DirectPhase

    data object Ready : DirectPhase

    data object NotReady : DirectPhase

    data class Failed(
        val message: String,
    ) : DirectPhase
}
