/*
 * Checks KtfmtInstall downloads and how it picks a version. A download from a local server at the
 * Maven-style path must be refused on a hash mismatch, leaving nothing behind. With the right hash
 * it must land as 1.0/ktfmt.jar and report its full size. A second test lays out version folders
 * by hand and reads the state through ToolchainManager.
 */
package com.altatix.formatter.ktfmt

import com.altatix.Served
import com.altatix.catalog
import com.altatix.formatter.FormattingException
import com.altatix.sha256
import com.altatix.tool
import com.altatix.toolchain.ToolchainManager
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class KtfmtInstallTest {
    @TempDir lateinit var dir: Path

    private val jar = "ktfmt jar".toByteArray()

    @Test
    fun `a checked download lands in its version folder, and a wrong one leaves nothing`() {
        Served("com/facebook/ktfmt/1.0/ktfmt-1.0-with-dependencies.jar", jar).use { served ->
            val wrong = KtfmtInstall(dir, served.uri, KtfmtInstall.Release("1.0", jar.size.toLong(), sha256(byteArrayOf())))
            assertFailsWith<FormattingException> { wrong.install { _, _ -> } }
            assertEquals(0, Files.list(dir).use { it.count() })

            val ktfmt = KtfmtInstall(dir, served.uri, KtfmtInstall.Release("1.0", jar.size.toLong(), sha256(jar)))
            var reported = 0L
            // Only the last progress call is kept, and that call carries the total bytes read.
            ktfmt.install { read, _ -> reported = read }
            assertTrue(ktfmt.installed())
            assertEquals(dir.resolve("1.0/ktfmt.jar"), ktfmt.jar)
            // The final count equals the served length, 9 bytes here.
            assertEquals(jar.size.toLong(), reported)
        }
    }

    @Test
    fun `an older version shows as installed, with the pinned release as its update`() = runTest {
        // The empty repository address is never used because nothing is downloaded in this test.
        val ktfmt = KtfmtInstall(dir.resolve("ktfmt"), URI.create(""))
        Files.createDirectories(dir.resolve("ktfmt/0.50"))
        Files.write(dir.resolve("ktfmt/0.50/ktfmt.jar"), jar)
        // 0.9 has no jar, so the jar lookup skips it and 0.50 stays the newest installed version.
        Files.createDirectories(dir.resolve("ktfmt/0.9"))

        val status = ToolchainManager(catalog(dir, dir.resolve("bin"), ktfmt)).checkUpdates().tool("ktfmt")
        // The installed version is read from the folder name, and the latest is the pinned default
        // release, 0.64.
        assertEquals(listOf("installed", "0.50", "0.64"), listOf(status.state, status.version, status.latest))
        assertTrue(status.updateAvailable)
        // With no version folders, jar falls back to the pinned release's path, which does not
        // exist.
        assertFalse(KtfmtInstall(dir.resolve("empty"), URI.create("")).installed())
    }
}
