package com.altatix.toolchain.update

import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import com.altatix.toolchain.CommandInstall
import com.altatix.toolchain.ToolInstall
import java.io.File
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/** A program that `go install` built from [module], a package path. */
class GoPackage(
    private val module: String,
    private val finder: ExecutableFinder,
    private val processes: Processes,
    private val home: Path = Path.of(System.getProperty("user.home")),
) : ToolPackage {
    override val manager = "Go"
    /**
     * Updating reinstalls the package at its latest module version.
     */
    override val update: ToolInstall = CommandInstall(listOf(listOf("go", "install", "$module@latest")), finder, processes)

    /** Where `go install` puts programs: GOBIN, else the first GOPATH entry's bin, else ~/go/bin. */
    private fun bin(): Path =
        System.getenv("GOBIN")?.takeIf { it.isNotEmpty() }?.let { Path.of(it) }
            ?: System.getenv("GOPATH")?.split(File.pathSeparator)?.firstOrNull { it.isNotEmpty() }?.let { Path.of(it, "bin") }
            ?: home.resolve("go").resolve("bin")

    /** The version is left to [check], which reads it from the program. */
    override fun owns(path: Path): Owned? =
        Owned(null).takeIf {
            // Owned when the file is named after the package path's last segment, e.g. "gopls" for
            // ".../gopls", and sits directly in bin.
            path.fileName.toString() == module.substringAfterLast('/') &&
                path.toAbsolutePath().normalize().parent == bin().toAbsolutePath().normalize()
        }

    override suspend fun check(path: Path): VersionCheck? {
        // `go version -m` names the package built (`path`) and the module it came from (`mod`).
        val built = go("version", "-m", path.toString()) ?: return null
        // Each line becomes its whitespace-separated fields, so a mod line reads ["mod", module,
        // version, ...].
        val fields = built.lines().map { it.trim().split(Regex("\\s+")) }
        // A program built from another package, even one of the same name, is not checked.
        if (fields.none { it.size >= 2 && it[0] == "path" && it[1] == module }) return null
        val mod = fields.firstOrNull { it.size >= 3 && it[0] == "mod" } ?: return null
        // The latest version is asked of the module, not the package; blank output counts as
        // unknown.
        val latest = go("list", "-m", "-f", "{{.Version}}", "${mod[1]}@latest")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The mod line's third field is the installed version.
        return VersionCheck(mod[2], latest)
    }

    /** The output of go with [arguments], or null without go or when it fails. */
    private suspend fun go(vararg arguments: String): String? {
        val go = finder.find("go") ?: return null
        // Standard error is discarded, so the output holds only what go printed to standard
        // output.
        val result = processes.run(ProcessSpec(listOf(go.toString(), *arguments), env = mapOf("PATH" to finder.path)), 2.minutes)
        // Output of a failed or timed-out run is dropped, not parsed.
        return result.output.takeIf { result.ok }
    }
}
