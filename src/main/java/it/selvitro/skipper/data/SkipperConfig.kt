/*
 * Resolves the backend and sign-in base URLs: the -Dskipper.apiBase / -Dskipper.gotrueBase
 * overrides of BuildConfig when set, else the local backend stand-in's address.
 */
package it.selvitro.skipper.data

import it.selvitro.skipper.BuildConfig

/** Indirizzi base (senza slash finale) del backend e del servizio di accesso. */
object SkipperConfig {
    private const val DEFAULT_BASE = "http://localhost:8787"

    val apiBase: String = BuildConfig.API_BASE_OVERRIDE.ifEmpty { DEFAULT_BASE }.trimEnd('/')
    val gotrueBase: String = BuildConfig.GOTRUE_BASE_OVERRIDE.ifEmpty { DEFAULT_BASE }.trimEnd('/')
}
