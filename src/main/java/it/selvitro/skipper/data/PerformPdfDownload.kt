/*
 * Downloads the voucher PDF through the shared client and turns a connection failure into Offline.
 * It reads the whole body into memory, checks the status and the leading `%PDF` bytes, and only
 * then writes the file under the given directory.
 */
package it.selvitro.skipper.data

import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Scarica il PDF del voucher in [dir]. La risposta deve essere 2xx e iniziare
 * con `%PDF`, altrimenti viene lanciato OperatorApiFault (502 se lo stato era 200).
 */
@Throws(SkipperApiException::class, OperatorApiFault::class)
internal fun SkipperApi.performPdfDownload(
    target: HttpUrl,
    token: String?,
    dir: File,
    fileName: String,
): File {
    // The bearer header is added only when a token is given.
    val build = {
        val b = Request.Builder().url(target).header("User-Agent", "SelviTroSkipper/1.0 Android")
        if (token != null) b.header("Authorization", "Bearer $token")
        b.build()
    }
    val response = try {
        client.newCall(build()).execute()
    } catch (_: IOException) {
        throw SkipperApiException.Offline()
    }
    return response.use {
        val bytes = it.body?.bytes() ?: ByteArray(0)
        // The first four bytes are read as ISO-8859-1, one char per byte, so a body shorter than
        // four bytes never counts as a PDF.
        val isPdf = bytes.size >= 4 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "%PDF"
        if (it.code !in 200..299 || !isPdf) {
            // A 200 whose body is not a PDF is reported as 502, e.g. an HTML page sent with 200;
            // any other status passes through unchanged.
            throw OperatorApiFault(if (it.code == 200) 502 else it.code, null,
                "Il PDF del voucher non si è scaricato: riprova.")
        }
        dir.mkdirs()
        // Slashes become dashes so the name stays inside `dir`, e.g. "a/b.pdf" is saved as
        // "a-b.pdf"; an existing file with that name is overwritten.
        File(dir, fileName.replace("/", "-"))
            .apply { writeBytes(bytes) }
    }
}
