/*
 * Persists a single login session as a properties blob. write turns the tokens, expiry and
 * optional email into properties text, passes it through protect, and swaps it in through a temp
 * file. read reverses that chain with unprotect and load. A failed or incomplete read deletes the
 * file, so the next read starts clean. protect, unprotect and restrictToOwner all branch on the
 * same isWindows flag.
 */
package it.selvitro.skipper.data

import com.sun.jna.platform.win32.Crypt32Util
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * JVM/Desktop [SessionStore]: encrypted-at-rest via Windows DPAPI (CryptProtectData bound to the
 * current user) on Windows; elsewhere stored plain with owner-only file permissions.
 *
 * Persisted as a Java `.properties` blob (one small file) under the platform app-data dir, written
 * to a temp file then atomically moved over the live one.
 */
private const val KEY_ACCESS = "accessToken"
private const val KEY_REFRESH = "refreshToken"
private const val KEY_EXPIRES = "expiresAtMs"
private const val KEY_EMAIL = "email"

class DesktopSessionStore(private val file: File) : SessionStore {

    override fun read(): SkipperStoredSession? {
        if (!file.exists()) return null
        // Reading the file, unprotecting it and parsing it all run inside runCatching, so any
        // exception from those steps becomes null through getOrNull.
        val session = runCatching {
            val props = Properties().apply { load(ByteArrayInputStream(unprotect(file.readBytes()))) }
            // return@runCatching leaves only the lambda. Access and refresh tokens are both
            // required, and missing either one yields null and then clear.
            val access = props.getProperty(KEY_ACCESS) ?: return@runCatching null
            val refresh = props.getProperty(KEY_REFRESH) ?: return@runCatching null
            // If expiresAtMs is absent or not numeric, it falls back to 0L, so a value like "abc"
            // becomes 0. A missing email stays null.
            SkipperStoredSession(
                accessToken = access,
                refreshToken = refresh,
                expiresAtMs = props.getProperty(KEY_EXPIRES)?.toLongOrNull() ?: 0L,
                email = props.getProperty(KEY_EMAIL),
            )
        }.getOrNull()
        if (session == null) clear() // unreadable or incomplete blob → drop it
        return session
    }

    override fun write(session: SkipperStoredSession) {
        val props = Properties()
        props.setProperty(KEY_ACCESS, session.accessToken)
        props.setProperty(KEY_REFRESH, session.refreshToken)
        props.setProperty(KEY_EXPIRES, session.expiresAtMs.toString())
        // The email key is left out when the email is null, so read's getProperty returns null
        // again and the value round-trips.
        session.email?.let { props.setProperty(KEY_EMAIL, it) }

        val out = ByteArrayOutputStream()
        // A null comment means store writes only its timestamp header line, and load skips comment
        // lines.
        props.store(out, null)
        val blob = protect(out.toByteArray())

        // The directory is created before the temp file is written, so the first save succeeds on
        // a fresh machine. The boolean result of mkdirs is ignored.
        file.parentFile.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(blob)
        // Permissions are set on the temp file before the move, so the live file appears with them
        // already applied.
        restrictToOwner(tmp)
        // ATOMIC_MOVE means readers see either the old file or the new one whole. If the
        // filesystem cannot move atomically, Files.move throws and the exception propagates out of
        // write.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun clear() {
        file.delete()
    }

    companion object {
        /**
         * This is evaluated once when the companion loads. A missing os.name becomes an empty
         * string and counts as non-Windows.
         */
        private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

        /** The real-app default: `%APPDATA%\SelviTro Skipper\session.bin` on Windows, else under
         *  `~/Library/Application Support`. */
        fun default(): DesktopSessionStore = DesktopSessionStore(File(appDataDir(), "session.bin"))

        fun appDataDir(): File {
            // APPDATA is used only on Windows. If it is unset there, the user.home path is used
            // instead.
            val base = System.getenv("APPDATA")?.takeIf { isWindows }
                ?: (System.getProperty("user.home") + "/Library/Application Support")
            return File(base, "SelviTro Skipper")
        }

        private fun protect(bytes: ByteArray): ByteArray =
            if (isWindows) Crypt32Util.cryptProtectData(bytes) else bytes

        private fun unprotect(bytes: ByteArray): ByteArray =
            if (isWindows) Crypt32Util.cryptUnprotectData(bytes) else bytes

        private fun restrictToOwner(file: File) {
            if (isWindows) return // DPAPI binds to the user; no POSIX perms on Windows
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
        }
    }
}
