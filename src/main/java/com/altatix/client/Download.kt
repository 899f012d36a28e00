/*
 * Streams a file over HTTP into a local path while hashing it, and rejects it unless its SHA-256
 * matches the expected hex. One client, which follows redirects, serves every call. fetch joins
 * the address, requires status 200, then copies the body in 64 KiB chunks to both the file and the
 * digest, reporting progress after each chunk.
 */
package com.altatix.client

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/** Downloads that are checked by their SHA-256. */
object Download {
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    /**
     * Downloads [path] under [base] into [file], calling [progress] with the bytes read and the
     * length (-1 when unknown). Throws IOException when the request fails or what came does not
     * have the SHA-256 [sha256].
     */
    fun fetch(base: URI, path: String, file: Path, sha256: String, progress: (Long, Long) -> Unit) {
        val uri = URI.create(base.toString().trimEnd('/') + "/" + path)
        val request =
            try {
                HttpRequest.newBuilder(uri).build()
            } catch (e: IllegalArgumentException) {
                // Covers an address the HTTP client refuses, such as one with no http or https
                // scheme, so callers need to handle only IOException.
                throw IOException("$uri is not a download address", e)
            }
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        val length = response.headers().firstValueAsLong("Content-Length").orElse(-1)
        val digest = MessageDigest.getInstance("SHA-256")
        // The status is checked inside use, so the body is closed on a refusal, and before the
        // file is opened, so the file is left as it was.
        response.body().use { body ->
            if (response.statusCode() != 200) throw IOException("$uri answered HTTP ${response.statusCode()}")
            Files.newOutputStream(file).use { out ->
                val buffer = ByteArray(64 * 1024)
                var read = 0L
                progress(read, length)
                while (true) {
                    val count = body.read(buffer)
                    if (count < 0) break
                    out.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    read += count
                    progress(read, length)
                }
            }
        }
        val actual = HexFormat.of().formatHex(digest.digest())
        // The hex is compared ignoring case; the file is already written when this throws, so
        // removing it is left to the caller.
        if (!actual.equals(sha256, ignoreCase = true)) throw IOException("$uri has SHA-256 $actual, not $sha256")
    }
}
