/*
 * Installs a tool by running shell-free command lines one after another. shown joins them with "
 * && " for display, and needs names the first program the finder cannot locate. run resolves each
 * program through the finder, runs it with the finder's PATH and merged stderr, and streams its
 * output to log. It stops at the first failure.
 */
package com.altatix.toolchain

import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import kotlin.time.Duration.Companion.minutes

/** Installs by running [steps], one command line each, in order. */
class CommandInstall(
    private val steps: List<List<String>>,
    private val finder: ExecutableFinder,
    private val processes: Processes,
) : ToolInstall {
    /**
     * For steps [[brew, install, ruff]] this gives "brew install ruff"; two steps give "a b && c".
     */
    override val shown: String
        get() = steps.joinToString(" && ") { it.joinToString(" ") }

    override fun needs(): String? =
        steps.map { it.first() }.firstOrNull { finder.find(it) == null }?.let { "Needs $it, which is not on the PATH." }

    override suspend fun run(log: suspend (String) -> Unit) {
        for (step in steps) {
            val shown = step.joinToString(" ")
            // Each program is looked up just before its step, so the earlier steps have already
            // run when a later one is missing.
            val program = finder.find(step.first()) ?: throw ToolchainException(409, "$shown: ${step.first()} is not on the PATH.")
            val result =
                processes.run(
                    ProcessSpec(listOf(program.toString()) + step.drop(1), env = mapOf("PATH" to finder.path), mergeStderr = true),
                    TIMEOUT,
                    log,
                )
            val ended =
                when {
                    // Timeout is checked first because a killed process still reports an exit
                    // code.
                    result.timedOut -> "ran past $TIMEOUT"
                    result.exitCode == null -> "could not start: ${result.output}"
                    else -> "exited with ${result.exitCode}"
                }
            // ok needs exit code 0 and no timeout.
            if (!result.ok) throw ToolchainException(500, "$shown $ended.")
        }
    }

    private companion object {
        /** Homebrew may build a large formula from source. */
        val TIMEOUT = 60.minutes
    }
}
