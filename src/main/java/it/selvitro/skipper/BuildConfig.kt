/*
 * Holds fixed version constants and two endpoint overrides, read once from JVM system properties
 * when the object is first accessed.
 */
package it.selvitro.skipper

object BuildConfig {
    const val VERSION_NAME = "1.0.12"
    const val VERSION_CODE = 13

    // Valori letti da -Dskipper.apiBase / -Dskipper.gotrueBase;
    // stringa vuota se la proprietà non è impostata.
    val API_BASE_OVERRIDE: String = System.getProperty("skipper.apiBase").orEmpty()
    val GOTRUE_BASE_OVERRIDE: String = System.getProperty("skipper.gotrueBase").orEmpty()
}
