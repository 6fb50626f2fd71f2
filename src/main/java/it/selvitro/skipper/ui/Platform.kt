/*
 * Desktop versions of the platform hooks used by the shared Compose UI: picking a photo, opening
 * links and files, sharing, and working out the window width and local folders. Photo picking runs
 * a native AWT FileDialog on the AWT event thread and hands the chosen file to the caller as a
 * PickedPhoto that reads the image only when asked. The dialog reopens in the last folder used,
 * which is kept in a file-level variable. Calls that could block or fail, such as Desktop browse,
 * mail and open, run on daemon threads inside runCatching so the UI never waits on them.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import it.selvitro.skipper.data.DesktopSessionStore
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import java.util.Base64
import org.jetbrains.skia.Image

/** Larghezza massima della colonna di contenuto sul desktop. */
const val DESKTOP_CONTENT_MAX_WIDTH_DP = 600

/** Sul desktop non c'è feedback aptico: la funzione non fa nulla. */
@Composable
fun rememberBkHaptic(): (Boolean) -> Unit = remember { { _: Boolean -> } }

/** Larghezza della finestra in dp, usata per adattare la griglia. */
@Composable
fun windowWidthDp(): Int {
    // The container size is in pixels, so it is converted to dp with the current density: for
    // example 1600 px at density 2.0 gives 800 dp, which the cap below reduces to 600.
    val widthPx = LocalWindowInfo.current.containerSize.width
    val density = LocalDensity.current
    val windowDp = with(density) { widthPx.toDp().value.toInt() }
    // Largo abbastanza per la griglia, ma mai oltre la colonna di contenuto.
    return minOf(windowDp, DESKTOP_CONTENT_MAX_WIDTH_DP)
}

@Composable
fun rememberPhotoPicker(onPicked: (PickedPhoto) -> Unit): PhotoPicker {
    // The remembered PhotoPicker is built only once, so it reads the latest onPicked through this
    // state instead of keeping the first lambda it captured.
    val currentOnPicked = rememberUpdatedState(onPicked)
    return remember {
        PhotoPicker(
            {
                // The blocking modal dialog runs on the AWT event thread, and the callback also
                // fires there; if the user cancels, the callback is never called.
                EventQueue.invokeLater {
                    chooseImageFile()?.let { file ->
                        currentOnPicked.value(
                            object : PickedPhoto {
                                // The file is read and encoded only when readJpeg is called, with
                                // the caller's quality and largest side.
                                override suspend fun readJpeg(quality: Int, maxSide: Int): PickedJpeg =
                                    readPickedJpeg(file, quality, maxSide)
                            }
                        )
                    }
                }
            },
            null,
            "Scegli un file"
        )
    }
}

/** Estensioni immagine accettate. */
private val IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png", "webp")

/** Ultima cartella usata per scegliere le foto: il dialog si riapre lì. */
private var lastPhotoDirectory: String? = null

/**
 * Directory da cui parte il dialog al primo uso: la cartella "Immagini" del
 * profilo Windows (KnownFolders). Se non è disponibile o non è una cartella,
 * cade su "user.home".
 */
private fun picturesDirectory(): String {
    // Any failure of the native shell lookup, including a missing library, becomes null, so the
    // home folder is used instead.
    val fromShell = try {
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Pictures)
    } catch (_: Throwable) {
        null
    }
    if (fromShell != null && File(fromShell).isDirectory) return fromShell
    return System.getProperty("user.home")
}

/**
 * Apre il selettore file nativo (AWT FileDialog, stesso stack di Skiko, senza
 * dipendenze extra) per scegliere una foto. Restituisce `null` se l'utente
 * annulla.
 */
private fun chooseImageFile(): File? {
    val dialog = FileDialog(null as Frame?, "Scegli una foto", FileDialog.LOAD)
    // The Pictures folder is used only until the first successful pick sets lastPhotoDirectory.
    dialog.directory = lastPhotoDirectory ?: picturesDirectory()
    // Suggestione per il selettore: "*.jpg;*.jpeg;*.png;*.webp".
    dialog.file = IMAGE_EXTENSIONS.joinToString(";") { "*.$it" }
    // Richiesta soft dei filtri di estensione (ignorata da alcuni selettori Windows).
    dialog.filenameFilter =
        FilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in IMAGE_EXTENSIONS }
    dialog.isMultipleMode = false
    // Bloccante finché l'utente non sceglie o annulla.
    dialog.isVisible = true
    // The chosen file and folder stay readable after the dialog's native window is released.
    dialog.dispose()
    // A null file means the user cancelled, so the previous folder stays remembered.
    val name = dialog.file ?: return null
    val directory = dialog.directory
    lastPhotoDirectory = directory
    return File(directory, name)
}

/** Copia negli appunti di sistema. Restituisce `true` se l'operazione riesce. */
private fun copyToClipboard(text: String): Boolean = try {
    // A null owner means no callback is made when another program later takes over the clipboard.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    true
} catch (_: Throwable) {
    false
}

/** Il numero dietro un link telefono `tel:`. */
fun phoneOfTelLink(url: String): String = url.removePrefix("tel:")

@Composable
fun rememberOpenUrl(): (String) -> Unit = remember {
    { url: String ->
        when {
            // Sul desktop niente chiamata: il numero finisce negli appunti.
            url.startsWith("tel:") -> copyToClipboard(phoneOfTelLink(url))
            // Apertura su un thread separato, per non bloccare la UI.
            else -> Thread {
                // Failures such as an unsupported Desktop action or a malformed URI are swallowed,
                // so a bad link simply does nothing.
                runCatching {
                    val desktop = Desktop.getDesktop()
                    if (url.startsWith("mailto:")) desktop.mail(URI(url))
                    else desktop.browse(URI(url))
                }
            }.apply { isDaemon = true }.start()
        }
    }
}

/** Immagine Compose decodificata da un JPEG in base64, o `null` se non decodificabile. */
fun decodeJpegPreview(base64: String): ImageBitmap? = runCatching {
    // An invalid base64 string makes decode throw, and an undecodable image makes Skia throw;
    // runCatching turns both into null.
    val bytes = Base64.getDecoder().decode(base64)
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
}.getOrNull()

@Composable
fun rememberLocalFlagsDir(): File = remember { File(DesktopSessionStore.appDataDir(), "flags") }

@Composable
fun rememberVoucherDir(): File = remember {
    File(System.getProperty("java.io.tmpdir"), "SelviTro Skipper vouchers").apply {
        mkdirs()
        // Pulisce i voucher scritti nelle sessioni precedenti (più vecchi di un giorno).
        val cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }
}

/**
 * Primo file libero in [dir] per [name]: se il nome è già preso, prova
 * "nome (1).ext", "nome (2).ext" e così via.
 */
fun freeFile(dir: File, name: String): File {
    // For "voucher.pdf" the base is "voucher" and ext is ".pdf". For "readme", which has no dot,
    // the base is "readme" and ext is "". For "a.b.pdf" only the last extension is split off.
    val base = name.substringBeforeLast('.', name)
    val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
    var candidate = File(dir, name)
    var n = 1
    while (candidate.exists()) {
        // If "voucher.pdf" and "voucher (1).pdf" both exist, the loop returns "voucher (2).pdf".
        candidate = File(dir, "$base ($n)$ext")
        n++
    }
    return candidate
}

@Composable
fun rememberShareFile(): (File, String, String) -> Unit = remember {
    { file: File, mime: String, text: String ->
        // Copiare i contenuti, non il file: gli appunti reggono il testo, non un PDF.
        copyToClipboard(text)
        // Su desktop non c'è uno share sheet: il file viene copiato in Download e aperto.
        if (mime != "text/plain") {
            // The file is always saved in the Downloads folder under the home directory, which is
            // created if it is missing.
            val downloads = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }
            val saved = freeFile(downloads, file.name)
            // freeFile picked an unused name, so copyTo's default no-overwrite rule does not
            // clash, but any I/O error is passed on to the caller.
            file.copyTo(saved)
            // Apre la copia con l'applicazione predefinita.
            Thread { runCatching { Desktop.getDesktop().open(saved) } }.apply { isDaemon = true }.start()
        }
    }
}

@Composable
fun rememberOpenFile(): (File, String) -> Boolean = remember {
    { file: File, _: String ->
        runCatching {
            // When opening throws, for example because no application is associated with the file,
            // the result is false.
            Desktop.getDesktop().open(file)
            true
        }.getOrDefault(false)
    }
}
