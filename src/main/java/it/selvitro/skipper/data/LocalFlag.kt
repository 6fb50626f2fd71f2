/*
 * Every call checks the filesystem directly; nothing is cached.
 */
package it.selvitro.skipper.data

import java.io.File

/**
 * Marker persistente: il flag è impostato quando il file [name] esiste in [dir].
 */
class LocalFlag(private val dir: File, private val name: String) {
    fun isSet(): Boolean = File(dir, name).exists()

    fun set() {
        // Errors are swallowed, so isSet may still return false afterwards.
        runCatching {
            dir.mkdirs()
            // An existing file is kept, so repeated calls are harmless.
            File(dir, name).createNewFile()
        }
    }
}
