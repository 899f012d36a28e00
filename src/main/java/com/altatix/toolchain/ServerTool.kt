/*
 * Locates a language server by asking its adapter for the launch command, built from the current
 * folder, data directory and finder, and treating the command's first element as the executable
 * path; the folder is read again on each call.
 */
package com.altatix.toolchain

import com.altatix.languagehost.ExecutableFinder
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LaunchContext
import com.altatix.toolchain.update.ToolPackage
import java.nio.file.Path

/** A server tool whose location is whatever its [adapter] would launch it as. */
class ServerTool(
    override val id: String,
    override val name: String,
    private val adapter: LanguageAdapter,
    private val folder: () -> Path?,
    private val dataDir: Path,
    private val finder: ExecutableFinder,
    override val install: ToolInstall?,
    override val note: String? = null,
    override val packages: List<ToolPackage> = emptyList(),
) : Tool {
    override val roles = listOf(ToolRole.SERVER)

    override fun locate(): ToolLocation {
        // A null command or an empty list leaves path null, so locate reports Missing.
        val path =
            adapter.command(LaunchContext(folder(), dataDir, finder))
                ?.firstOrNull()
                ?.let(Path::of)
        return path?.let { ToolLocation.Found(it) } ?: ToolLocation.Missing
    }
}
