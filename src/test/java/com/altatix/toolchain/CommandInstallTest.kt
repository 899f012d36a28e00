/*
 * Checks that CommandInstall reports and refuses a missing program with status 409. It also checks
 * that a failing step ends the install with its exit code, so the steps after it never run.
 */
package com.altatix.toolchain

import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.Processes
import com.altatix.script
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class CommandInstallTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a missing program or a failed step stops the install`() = runBlocking {
        val marker = dir.resolve("marker")
        script(dir, "fail", "echo failing\nexit 3")
        script(dir, "mark", "touch '$marker'")
        val finder = ExecutableFinder(dir.toString())
        val lines = mutableListOf<String>()

        val missing = CommandInstall(listOf(listOf("brew", "install", "ruff")), finder, Processes())
        assertEquals("Needs brew, which is not on the PATH.", missing.needs())
        // The program is looked up before anything runs, so nothing is logged.
        val notFound = assertFailsWith<ToolchainException> { missing.run { lines += it } }
        assertEquals(409, notFound.status)

        val failing = CommandInstall(listOf(listOf("fail", "now"), listOf("mark")), finder, Processes())
        val failed = assertFailsWith<ToolchainException> { failing.run { lines += it } }
        // The script exits 3, which becomes the message built from the step's text.
        assertEquals("fail now exited with 3.", failed.message)
        assertEquals(listOf("failing"), lines)
        // The mark step would create the marker; its absence shows the run stopped at the failing
        // step.
        assertFalse(Files.exists(marker))
    }
}
