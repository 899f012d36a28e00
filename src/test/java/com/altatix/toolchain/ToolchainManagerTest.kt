package com.altatix.toolchain

import com.altatix.catalog
import com.altatix.notification.Notifier
import com.altatix.script
import com.altatix.tool
import com.altatix.toolchain.update.Versions
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ToolchainManagerTest {
    @TempDir lateinit var dir: Path

    /**
     * The temp folder is injected only after the test instance is built, so bin and manager are
     * deferred until first use.
     */
    private val bin by lazy { dir.resolve("brew/bin") }
    private val notices = mutableListOf<String>()
    private val manager by lazy {
        ToolchainManager(catalog(dir, bin)) { work ->
            notices += work.title
            object : Notifier.Notice {
                override fun done(message: String) {
                    notices += message
                }

                override fun failed(message: String) {
                    notices += "failed: $message"
                }
            }
        }
    }

    /** Puts the Homebrew stand-in into the finder's folder, offering [formulae]. */
    private fun brew(vararg formulae: String) {
        Files.createDirectories(bin)
        // COPY_ATTRIBUTES keeps the script's executable bit, and REPLACE_EXISTING lets a test call
        // brew more than once.
        Files.copy(Path.of("stubs/brew"), bin.resolve("brew"), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING)
        Files.write(dir.resolve("brew/formulae"), formulae.toList())
    }

    @Test
    fun `languages shows each tool's state`() = runBlocking {
        // A script named gopls in the searched folder is enough for the tool to count as installed
        // at that path.
        script(bin, "gopls", "true")
        val response = manager.languages()
        assertEquals("Go", response.languages.first { it.id == "go" }.name)
        val gopls = response.tool("gopls")
        assertEquals(listOf("installed", bin.resolve("gopls").toString()), listOf(gopls.state, gopls.path))
        assertEquals("missing", response.tool("typescript-language-server").state)
        assertEquals("built-in", response.tool("eclipse-formatter").state)
        assertEquals("Part of the app.", response.tool("eclipse-formatter").note)
        // ktfmt counts as missing because the fixture's ktfmt folder holds no version.
        assertEquals("missing", response.tool("ktfmt").state)
    }

    @Test
    fun `install runs the recipe and shows the tool owned by its manager`() = runBlocking {
        brew("ruff 0.6.0")
        val lines = mutableListOf<String>()
        val ruff = manager.install("ruff") { lines += it }.tool("ruff")
        assertEquals(listOf("Linked ruff 0.6.0"), lines)
        assertEquals(listOf("installed", "Homebrew", "0.6.0"), listOf(ruff.state, ruff.manager, ruff.version))
        // One title at the start and one done message at the end; nothing else is sent to the
        // notifier.
        assertEquals(listOf("Installing Ruff", "Ruff is installed."), notices)
    }

    @Test
    fun `update goes through the manager that owns the tool`() = runBlocking {
        brew("ruff 0.6.0")
        manager.install("ruff") {}
        // Offering 0.7.0 only after the install shows that update goes through Homebrew, which
        // owns ruff.
        brew("ruff 0.7.0")
        val ruff = manager.update("ruff") {}.tool("ruff")
        assertEquals(listOf("0.7.0", "0.7.0"), listOf(ruff.version, ruff.latest))
        assertFalse(ruff.updateAvailable)
    }

    @Test
    fun `check asks each owner and tells the notifier how many updates there are`() = runBlocking {
        brew("ruff 0.6.0", "node 20.0.0")
        manager.install("ruff") {}
        manager.install("node") {}
        // Only ruff gets a newer version; node stays the same, so one update is counted.
        brew("ruff 0.7.0", "node 20.0.0")
        val response = manager.checkUpdates()
        val ruff = response.tool("ruff")
        assertEquals(listOf("0.7.0", "brew upgrade ruff"), listOf(ruff.latest, ruff.update))
        assertTrue(ruff.updateAvailable)
        assertFalse(response.tool("node").updateAvailable)
        assertNotNull(response.checkedAt)
        assertEquals("1 tool has an update.", notices.last())
    }

    @Test
    fun `unknown, uninstallable and unowned tools are refused, and a failed install is told`() = runBlocking {
        script(bin, "python3", "true")
        // An unknown ID gives 404 and gofmt, which has no install recipe, gives 409.
        assertEquals(404, assertFailsWith<ToolchainException> { manager.install("nothing") {} }.status)
        assertEquals(409, assertFailsWith<ToolchainException> { manager.install("gofmt") {} }.status)
        // python3 is found on the search path, but no manager owns it, so it cannot be updated.
        assertEquals(409, assertFailsWith<ToolchainException> { manager.update("python3") {} }.status)
        assertFailsWith<ToolchainException> { manager.install("ruff") {} }
        // Only python3 is in bin, so the brew step fails and CommandInstall's message reaches the
        // notifier.
        assertEquals("failed: brew install ruff: brew is not on the PATH.", notices.last())
    }

    @Test
    fun `newer compares the leading numbers of each version`() {
        // Numbers are compared as numbers, so 10 beats 9, and a leading v is ignored.
        assertTrue(Versions.newer("1.9", "1.10"))
        assertTrue(Versions.newer("v0.1.0", "v0.2.0"))
        // 1.2 beats 1.1.9 at the second number, so 1.1.9 is not newer.
        assertFalse(Versions.newer("1.2", "1.1.9"))
        // A missing trailing part counts as equal, and a suffix after the numbers is ignored.
        assertFalse(Versions.newer("2.0", "2.0.0"))
        assertFalse(Versions.newer("2.0.0", "2.0.0-beta"))
        // A null version or one without numbers never counts as newer.
        assertFalse(Versions.newer(null, "1.0"))
        assertFalse(Versions.newer("1.0", "latest"))
    }
}
