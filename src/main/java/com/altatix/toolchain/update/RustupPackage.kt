/*
 * Treats the Rust toolchain managed by rustup as a ToolPackage. It claims executables in the cargo
 * bin directory or inside a rustup toolchain, without knowing their version. It parses `rustup
 * check` output to find the current and latest version, and updating runs `rustup update`.
 */
package com.altatix.toolchain.update

import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.toolchain.CommandInstall
import com.altatix.toolchain.ToolInstall
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/** The Rust toolchain — update via `rustup update`. */
class RustupPackage(
    private val finder: ExecutableFinder,
    private val processes: Processes,
    private val home: Path = Path.of(System.getProperty("user.home")),
) : ToolPackage {
    override val manager = "rustup"
    override val update: ToolInstall = CommandInstall(listOf(listOf("rustup", "update")), finder, processes)

    override fun owns(path: Path): Owned? {
        val real = runCatching { path.toRealPath().toString() }.getOrNull() ?: return null
        // CARGO_HOME overrides the default ~/.cargo.
        val cargo = System.getenv("CARGO_HOME")?.let { Path.of(it) } ?: home.resolve(".cargo")
        // The path as given is checked against cargo's bin, and the resolved path against
        // .rustup/toolchains. The version stays null either way.
        return if (path.toString().startsWith(cargo.resolve("bin").toString()) || real.contains("/.rustup/toolchains/")) Owned(null) else null
    }

    override suspend fun check(path: Path): VersionCheck? {
        val rustup = finder.find(listOf("rustup")) ?: return null
        val result = processes.run(
            ProcessSpec(command = listOf(rustup.toString(), "check"), env = mapOf("PATH" to finder.path), mergeStderr = true),
            timeout = 2.minutes,
        )
        val lines = result.output.lines()
        // This prefers the line that starts with "stable". Otherwise it takes any line with " - "
        // and ":". If there is no such line, the result is null.
        val line = lines.firstOrNull { it.startsWith("stable") } ?: lines.firstOrNull { it.contains(" - ") && it.contains(":") } ?: return null
        val versions = Regex("""(\d+\.\d+\.\d+)""").findAll(line).map { it.value }.toList()
        return when {
            // For a line such as "stable - Update available : 1.75.0 -> 1.76.0", current is 1.75.0
            // and latest is 1.76.0.
            line.contains("Update available") && versions.size >= 2 -> VersionCheck(versions[0], versions[1])
            // Without an update notice, the first version counts as both current and latest,
            // meaning up to date.
            versions.isNotEmpty() -> VersionCheck(versions[0], versions[0])
            else -> null
        }
    }
}
