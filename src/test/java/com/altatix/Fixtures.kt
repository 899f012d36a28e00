package com.altatix

import com.altatix.client.response.LanguagesResponse
import com.altatix.formatter.ktfmt.KtfmtInstall
import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.Processes
import com.altatix.toolchain.LanguageCatalog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/** Writes an executable shell script [name] into [folder]. */
fun script(folder: Path, name: String, body: String): Path {
    Files.createDirectories(folder)
    // The shebang makes the file run under sh when started directly.
    val file = Files.writeString(folder.resolve(name), "#!/bin/sh\n$body\n")
    // Without the executable bit ExecutableFinder passes the file over.
    file.toFile().setExecutable(true)
    return file
}

fun sha256(bytes: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))

/** A local server that answers [bytes] at [path] and 404 elsewhere; its address is [URI]. */
class Served(path: String, bytes: ByteArray) : AutoCloseable {
    private val server =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = if (exchange.requestURI.path == "/$path") bytes else null
                // Length -1 sends a 404 with no body.
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> body?.let(out::write) }
            }
            start()
        }

    val uri: URI = URI.create("http://127.0.0.1:${server.address.port}/")

    // Stops without waiting for exchanges still in progress.
    override fun close() = server.stop(0)
}

/** The catalog as the editor builds it, with a finder that searches [bin] alone. */
fun catalog(dir: Path, bin: Path, ktfmt: KtfmtInstall = KtfmtInstall(dir.resolve("ktfmt"), URI.create(""))) =
    LanguageCatalog({ dir }, dir, ktfmt, Processes(), ExecutableFinder(bin.toString()))

/**
 * Throws NoSuchElementException when no language lists a tool with [id].
 */
fun LanguagesResponse.tool(id: String) = languages.flatMap { it.tools }.first { it.id == id }
