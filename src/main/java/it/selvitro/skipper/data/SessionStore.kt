/*
 * Holds one skipper session; read returns null when none is saved.
 */
package it.selvitro.skipper.data

interface SessionStore {
    fun read(): SkipperStoredSession?
    fun write(session: SkipperStoredSession)
    fun clear()
}
