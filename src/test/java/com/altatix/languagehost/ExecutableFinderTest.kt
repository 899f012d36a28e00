/*
 * Checks ExecutableFinder's order rules. Names are tried in order and folders in order; a name
 * with a slash is used as a path; files that are not executable are passed over.
 */
package com.altatix.languagehost

import com.altatix.script
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class ExecutableFinderTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `takes names in order, folders in order, full paths as they are, and executables only`() {
        val first = dir.resolve("first")
        val second = dir.resolve("second")
        val early = script(first, "tool", "true")
        val late = script(second, "tool", "true")
        script(second, "other", "true")
        Files.writeString(first.resolve("plain"), "not executable")
        val executable = script(second, "plain", "true")
        // The ":" separator assumes a Unix path separator.
        val finder = ExecutableFinder("$first:$second")

        assertEquals(early, finder.find("missing", "tool", "other"))
        // The full path comes before "tool", so it wins over the first folder's copy.
        assertEquals(late, finder.find(listOf("missing", late.toString(), "tool")))
        assertEquals(executable, finder.find("plain"))
        // A full path to a non-executable file is refused rather than searched for.
        assertNull(finder.find(first.resolve("plain").toString(), "missing"))
    }
}
