/*
 * Tests that DesktopSessionStore keeps a session in a file. A fresh store on the same file reads
 * back what another store wrote, and an unreadable file reads as no session and is deleted.
 */
package it.selvitro.skipper.data

import org.junit.Test
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class DesktopSessionStoreTest {
    private val file = File(createTempDirectory().toFile(), "session.bin")
    private val store = DesktopSessionStore(file)

    @Test fun `a written session reads back`() {
        val session = SkipperStoredSession("a", "r", 42L, "op@example.it")
        store.write(session)
        // A new instance on the same file shows the session went to disk and not only into memory.
        assertEquals(session, DesktopSessionStore(file).read())
    }

    @Test fun `a damaged file reads as no session and is dropped`() {
        file.writeText("refreshToken=only")
        // A file holding only a refresh token counts as damaged.
        assertNull(store.read())
        assertFalse(file.exists())
    }
}
