/*
 * Treats one npm global package as a ToolPackage. It claims an executable whose resolved path lies
 * under node_modules/<name>/ and reads the installed version from that package's package.json. It
 * asks `npm view` for the latest version, and updating reinstalls name@latest globally.
 */
package com.altatix.toolchain.update

import com.altatix.client.Json
import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.toolchain.CommandInstall
import com.altatix.toolchain.ToolInstall
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/** An npm global package. */
class NpmPackage(private val name: String, private val finder: ExecutableFinder, private val processes: Processes) : ToolPackage {
    override val manager = "npm"
    override val update: ToolInstall = CommandInstall(listOf(listOf("npm", "install", "-g", "$name@latest")), finder, processes)

    override fun owns(path: Path): Owned? {
        // A path that cannot be resolved, such as one that does not exist, is never owned.
        val real = runCatching { path.toRealPath() }.getOrNull() ?: return null
        val marker = "/node_modules/$name/"
        // lastIndexOf picks the innermost match, so /usr/lib/node_modules/foo/bin/cli.js with name
        // foo gives packageDir /usr/lib/node_modules/foo/.
        val index = real.toString().lastIndexOf(marker)
        if (index < 0) return null
        val packageDir = real.toString().substring(0, index + marker.length)
        val version = runCatching {
            // If package.json is missing or unreadable, or has no version, the version is null but
            // the path is still owned.
            Json.mapper.readTree(Files.readString(Path.of(packageDir, "package.json"))).path("version").asText(null)
        }.getOrNull()
        return Owned(version)
    }

    override suspend fun check(path: Path): VersionCheck? {
        val npm = finder.find(listOf("npm")) ?: return null
        val result = processes.run(
            ProcessSpec(command = listOf(npm.toString(), "view", name, "version"), env = mapOf("PATH" to finder.path)),
            timeout = 2.minutes,
        )
        // Latest is the last trimmed output line, and only when the process succeeded and that
        // line is non-empty. Current is null when the path isn't owned.
        return VersionCheck(owns(path)?.version, result.output.trim().lines().lastOrNull()?.trim()?.takeIf { result.ok && it.isNotEmpty() })
    }
}
