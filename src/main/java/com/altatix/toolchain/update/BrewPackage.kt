package com.altatix.toolchain.update

import com.altatix.client.Json
import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.toolchain.CommandInstall
import com.altatix.toolchain.ToolInstall
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/**
 * A Homebrew formula.
 *
 * Currency comes from `brew info --json`, which reports each formula's
 * stable version. The check never runs `brew update`; that is left to
 * [refresh].
 */
class BrewPackage(
    private val formula: String,
    private val finder: ExecutableFinder,
    private val processes: Processes,
) : ToolPackage {
    override val manager = "Homebrew"
    override val update: ToolInstall = CommandInstall(listOf(listOf("brew", "upgrade", formula)), finder, processes)

    override fun owns(path: Path): Owned? {
        // Resolving symlinks turns a Homebrew link into its Cellar path; a path that cannot be
        // resolved is owned by no one.
        val real = runCatching { path.toRealPath().toString() }.getOrNull() ?: return null
        // A formula can install several binaries; they all live in one
        // version directory, so the path alone decides.
        val name = formula.substringAfterLast('/')
        // For a formula "a/b/tool" this matches ".../Cellar/tool/1.2.3_1/", taking the version
        // directory name.
        val version = Regex("/Cellar/${Regex.escape(name)}/([^/]+)/").find(real)
        // The revision suffix is dropped, so "1.2.3_1" becomes "1.2.3", comparable with the stable
        // version.
        return version?.groupValues?.get(1)?.substringBefore('_')?.let(::Owned)
    }

    override suspend fun check(path: Path): VersionCheck? {
        // Without brew on the path there is no check at all, rather than an unknown result.
        val brew = finder.find("brew") ?: return null
        val result = processes.run(
            ProcessSpec(
                command = listOf(brew.toString(), "info", "--json=v2", formula),
                // Keeps `brew info` from updating itself before answering.
                env = mapOf(
                    "PATH" to finder.path,
                    "HOMEBREW_NO_AUTO_UPDATE" to "1",
                ),
            ),
            timeout = 2.minutes,
        )
        // A failed `brew info` means no check, not a check with no latest version.
        if (!result.ok) return null
        // Malformed JSON or a missing stable version leaves latest null instead of failing.
        val latest = runCatching {
            Json.mapper.readTree(result.output)
                .path("formulae").path(0)
                .path("versions").path("stable").asText(null)
        }.getOrNull()
        // current stays null when this formula does not own the path.
        return VersionCheck(current = owns(path)?.version, latest = latest)
    }

    override suspend fun refresh() {
        // A missing brew makes refresh a silent no-op.
        val brew = finder.find("brew") ?: return
        processes.run(
            ProcessSpec(
                command = listOf(brew.toString(), "update", "--quiet"),
                env = mapOf("PATH" to finder.path),
                discardOutput = true,
            ),
            timeout = 3.minutes,
        )
    }
}
