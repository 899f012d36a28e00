package com.altatix.debugger.python

import com.altatix.client.Download
import com.altatix.debugger.DebuggerException
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream

/**
 * debugpy unpacked in the app's data, under [data] in a folder named by the version. [files] is
 * the address that PyPI serves its files from.
 */
class DebugpyInstall(
    data: Path,
    private val files: URI,
    val release: Release =
        Release(
            "1.8.22",
            5_374_857,
            "a9e9d3550e15ca479c59333e90845029190531f0cacfedab3b815a57bd913947",
            "packages/56/3d/c7dc9f35bc9e22cdb53679f844bee40fd5cff871862f60595869a433400d/debugpy-1.8.22-py2.py3-none-any.whl",
        ),
) {
    /** A debugpy wheel: its size, SHA-256 and path under [files]. */
    data class Release(val version: String, val bytes: Long, val sha256: String, val path: String)

    /** Where the wheel is unpacked; it goes on a Python program's path. */
    val folder: Path = data.resolve(release.version)

    /**
     * Only the package's __init__.py counts, so an empty or half-filled version folder is not
     * taken as installed.
     */
    fun installed(): Boolean = Files.isRegularFile(folder.resolve("debugpy").resolve("__init__.py"))

    /** Downloads the wheel, checks it, unpacks it and moves it into [folder] in one step. */
    fun install(progress: (Long, Long) -> Unit) {
        val parent = folder.parent
        Files.createDirectories(parent)
        /**
         * Both temporaries sit beside the final folder so the atomic move stays on one file
         * system.
         */
        val wheel = Files.createTempFile(parent, "debugpy-", ".whl")
        val unpacked = Files.createTempDirectory(parent, "debugpy-")
        try {
            Download.fetch(files, release.path, wheel, release.sha256, progress)
            ZipInputStream(Files.newInputStream(wheel)).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                    val target = unpacked.resolve(entry.name)
                    Files.createDirectories(target.parent)
                    // Copies only the current entry, since the stream ends at the entry's end; an
                    // entry already written fails the install.
                    Files.copy(zip, target)
                }
            }
            // The folder appears whole or not at all, so installed() never sees a partly unpacked
            // wheel.
            Files.move(unpacked, folder, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            // Only the unpacked tree is removed here; the wheel goes in finally on every path.
            unpacked.toFile().deleteRecursively()
            throw DebuggerException(502, "debugpy ${release.version} was not installed: ${e.message}")
        } finally {
            // After success this removes the checked wheel too, leaving only the unpacked folder.
            Files.deleteIfExists(wheel)
        }
    }
}
