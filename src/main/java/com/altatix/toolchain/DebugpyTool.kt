/*
 * Presents debugpy as a debugger tool whose locate and install share one DebugpyInstall, so the
 * folder that DebugpyDownload fills is the one locate reports.
 */
package com.altatix.toolchain

import com.altatix.debugger.python.DebugpyInstall

/** The debugpy debugger, found once it has been downloaded and installed. */
internal class DebugpyTool(private val debugpy: DebugpyInstall) : Tool {
    override val id = "debugpy"
    override val name = "debugpy"

    override val roles: List<ToolRole> = listOf(ToolRole.DEBUGGER)

    /**
     * Asks on every call rather than caching, so the result can change once the download has run.
     */
    override fun locate(): ToolLocation =
        if (debugpy.installed()) ToolLocation.Found(debugpy.folder) else ToolLocation.Missing

    override val install: ToolInstall = DebugpyDownload(debugpy)

    override val note: String =
        "Debug puts it on a Python program's path; nothing is installed into your Python. " +
            "A project's own debugpy works too."
}
