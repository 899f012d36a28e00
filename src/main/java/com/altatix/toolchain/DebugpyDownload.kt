package com.altatix.toolchain

import com.altatix.debugger.DebuggerException
import com.altatix.debugger.python.DebugpyInstall

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Downloads debugpy from PyPI, checked by its SHA-256. Progress is logged once per tenth of
 * the download.
 */
internal class DebugpyDownload(internal val debugpy: DebugpyInstall) : ToolInstall {

    override val shown: String
        get() = "Download debugpy ${debugpy.release.version} from PyPI (${debugpy.release.bytes / 1_000_000} MB), checked by its SHA-256"

    override fun needs(): String? = null

    override suspend fun run(log: suspend (String) -> Unit) {
        coroutineScope {
            log("Downloading debugpy ${debugpy.release.version} from PyPI…")
            // Progress comes through a plain callback, so its lines go through a channel and a
            // single coroutine logs them in order.
            val lines = Channel<String>(Channel.UNLIMITED)
            val sink = launch { for (line in lines) log(line) }
            // Starts below any real step, so the first callback always logs a line, even at 0
            // bytes.
            var tenth = -1L
            try {
                try {
                    debugpy.install { read, length ->
                        val step = if (length > 0) read * 10 / length else 0L
                        if (step != tenth) {
                            tenth = step
                            lines.trySend("${read / 1_000_000} of ${length / 1_000_000} MB")
                        }
                    }
                } catch (failure: DebuggerException) {
                    // Report a failed install as a toolchain error.
                    throw ToolchainException(failure.status, failure.message)
                }
            } finally {
                // Closing in finally lets the sink's loop end even when the install throws.
                lines.close()
            }
            // Waits until every queued progress line is logged before the closing message.
            sink.join()
            log("Checked and installed: ${debugpy.folder}")
        }
    }
}
