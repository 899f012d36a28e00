/*
 * Checks DebugpyInstall against a local server that serves a wheel built in memory with one file.
 * A wrong SHA-256 must fail and leave the data folder empty. The right one must unpack the wheel
 * into a folder named by the version.
 */
package com.altatix.debugger.python

import com.altatix.Served
import com.altatix.debugger.DebuggerException
import com.altatix.sha256
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DebugpyInstallTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a checked wheel is unpacked into its folder, and a wrong one leaves nothing`() {
        val wheel =
            ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { zip ->
                    zip.putNextEntry(ZipEntry("debugpy/__init__.py"))
                    zip.write("# debugpy\n".toByteArray())
                }
            }.toByteArray()
        Served("files/debugpy.whl", wheel).use { served ->
            val wrong = DebugpyInstall(dir, served.uri, DebugpyInstall.Release("1.0", 0, sha256(byteArrayOf()), "files/debugpy.whl"))
            assertFailsWith<DebuggerException> { wrong.install { _, _ -> } }
            // Zero entries shows that both the temporary wheel and the temporary unpack folder
            // were removed.
            assertEquals(0, Files.list(dir).use { it.count() })

            val debugpy = DebugpyInstall(dir, served.uri, DebugpyInstall.Release("1.0", 0, sha256(wheel), "files/debugpy.whl"))
            debugpy.install { _, _ -> }
            assertTrue(debugpy.installed())
            // The entry debugpy/__init__.py lands under the version folder 1.0.
            assertEquals("# debugpy\n", Files.readString(dir.resolve("1.0/debugpy/__init__.py")))
        }
    }
}
