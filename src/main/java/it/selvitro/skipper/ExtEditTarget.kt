package it.selvitro.skipper

import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.ui.ExtPrefill

/**
 * Aggiunta (con [prefill]) o modifica (di [existing]) di un servizio esterno.
 * Entrambi i campi sono opzionali.
 */
internal data class ExtEditTarget(
    val prefill: ExtPrefill? = null,
    val existing: ExtService? = null,
)
