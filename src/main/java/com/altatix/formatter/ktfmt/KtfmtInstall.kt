package com.altatix.formatter.ktfmt

import com.altatix.client.Download
import com.altatix.formatter.FormattingException
import com.altatix.toolchain.update.Versions
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * ktfmt in the app's data: each version in a folder of its own under [folder], named by the
 * version. [repository] is the address of the Maven repository that serves it.
 */
class KtfmtInstall(
    private val folder: Path,
    private val repository: URI,
    val release: Release = Release("0.64", 71_428_314, "5b3d5286fd2defcc7dc8e28c21ddf156cc6b2d8682bdcd929ce4333e7a6201f2"),
) {
    /** A ktfmt release with its dependencies, its size and SHA-256. */
    data class Release(val version: String, val bytes: Long, val sha256: String)

    /** The jar of the newest version folder that holds one, else where [release] goes. */
    val jar: Path
        get() {
            // Only folders holding ktfmt.jar count, so an empty or unfinished version folder is
            // passed over.
            val versions =
                if (Files.isDirectory(folder)) {
                    Files.list(folder).use { list ->
                        list.filter { Files.isRegularFile(it.resolve(JAR)) }.map { it.fileName.toString() }.toList()
                    }
                } else {
                    emptyList()
                }
            // Names are compared as versions, not strings: "0.50" beats "0.9" because 50 is more
            // than 9.
            val newest = versions.reduceOrNull { newest, version -> if (Versions.newer(newest, version)) version else newest }
            // With no version installed, this is the path install would write to.
            return folder.resolve(newest ?: release.version).resolve(JAR)
        }

    /**
     * True for any installed version, including one older than release.
     */
    fun installed(): Boolean = Files.isRegularFile(jar)

    /** Downloads [release], checks it, then moves it into its version folder in one step. */
    fun install(progress: (Long, Long) -> Unit) {
        val version = release.version
        Files.createDirectories(folder)
        // The temporary file sits in the same folder so the atomic move stays on one file system.
        val temporary = Files.createTempFile(folder, "ktfmt-", ".part")
        try {
            Download.fetch(repository, "com/facebook/ktfmt/$version/ktfmt-$version-with-dependencies.jar", temporary, release.sha256, progress)
            val target = folder.resolve(version).resolve(JAR)
            Files.createDirectories(target.parent)
            // The jar reaches its version folder only after its SHA-256 matched, so jar never
            // finds a bad download.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            // Only IOException is mapped to 502; the temporary file is still removed by finally.
            throw FormattingException(502, "ktfmt $version was not installed: ${e.message}")
        } finally {
            // After a successful move there is nothing left to delete; after a failure this
            // removes the partial download.
            Files.deleteIfExists(temporary)
        }
    }

    private companion object {
        const val JAR = "ktfmt.jar"
    }
}
