/*
 * Exposes drawable resource identifiers as compile-time integer constants.
 */
package it.selvitro.skipper

/**
 * Identificatori delle risorse dell'app.
 */
object R {
    object drawable {
        const val skipper_mark: Int = 2130771969
        const val splash_key_visual: Int = 2130771970
    }
}
