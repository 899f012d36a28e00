package com.altatix.process

import java.io.IOException
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** A command to run; [env] is laid over this process's environment. */
data class ProcessSpec(
    val command: List<String>,
    val env: Map<String, String> = emptyMap(),
    val discardOutput: Boolean = false,
    val mergeStderr: Boolean = false,
)

/** How a command ended: [exitCode] is null when it could not start. */
data class ProcessResult(val output: String, val exitCode: Int?, val timedOut: Boolean = false) {
    /** Exited 0 within its time. */
    val ok: Boolean get() = exitCode == 0 && !timedOut
}

/** Runs commands. */
class Processes {
    /**
     * Runs [spec], handing each line of its output to [onLine] as it comes. Past [timeout], or
     * when the caller is cancelled, the process and its children are ended.
     */
    suspend fun run(
        spec: ProcessSpec,
        timeout: Duration,
        onLine: suspend (String) -> Unit = {},
    ): ProcessResult = coroutineScope {
        // Standard error is either merged into the output or discarded below, never left on a pipe
        // that nobody reads and that could fill and stall the process.
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.mergeStderr)
        builder.environment().putAll(spec.env)
        if (!spec.mergeStderr) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        // With output discarded the reader below sees end at once and output stays empty.
        if (spec.discardOutput) builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        val process =
            try {
                builder.start()
            } catch (e: IOException) {
                // A command that cannot start gives its error message as output and a null exit
                // code, never a timeout.
                return@coroutineScope ProcessResult(e.message.orEmpty(), null)
            }
        var timedOut = false
        // Ending the process closes its output, which ends the reading below.
        val watchdog = launch {
            try {
                delay(timeout)
                // Set only when the full timeout passed; cancellation skips it but still reaches
                // finally.
                timedOut = true
            } finally {
                if (process.isAlive) {
                    // Children are ended before the process, since once it is gone they are no
                    // longer listed among its descendants.
                    process.descendants().forEach { it.destroyForcibly() }
                    process.destroyForcibly()
                }
            }
        }
        val output = StringBuilder()
        // Reading blocks a thread, so it runs on the IO pool, and onLine is called from there.
        withContext(Dispatchers.IO) {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach {
                    output.appendLine(it)
                    onLine(it)
                }
            }
        }
        // runInterruptible lets cancellation interrupt a blocked waitFor.
        val exitCode = runInterruptible(Dispatchers.IO) { process.waitFor() }
        // The process has exited, so the watchdog's finally finds nothing alive to end.
        watchdog.cancel()
        ProcessResult(output.toString(), exitCode, timedOut)
    }
}
