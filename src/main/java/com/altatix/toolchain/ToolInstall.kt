package com.altatix.toolchain

/**
 * A command that installs or updates a tool.
 */
interface ToolInstall {
    /** What is shown for this install. */
    val shown: String

    /** What is missing before the command can run, or null when it can. */
    fun needs(): String?

    /** Runs the install, handing [log] each line of its output. */
    suspend fun run(log: suspend (String) -> Unit)
}
