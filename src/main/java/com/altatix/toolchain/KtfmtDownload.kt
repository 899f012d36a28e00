package com.altatix.toolchain

import com.altatix.formatter.FormattingException
import com.altatix.formatter.ktfmt.KtfmtInstall
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Installs the ktfmt release named by [KtfmtInstall.release] from Maven Central, reporting
 * progress to the log.
 */
internal class KtfmtDownload(private val ktfmt: KtfmtInstall) : ToolInstall {

    override val shown: String
        get() =
            "Download ktfmt ${ktfmt.release.version} from Maven Central (" +
                "${ktfmt.release.bytes / 1_000_000} MB), checked by its SHA-256"

    /**
     * Nothing needs to be on the machine beforehand.
     */
    override fun needs(): String? = null

    override suspend fun run(log: suspend (String) -> Unit) = coroutineScope {
        log("Downloading ktfmt ${ktfmt.release.version} from Maven Central…")

        // The progress callback does not suspend, so each message is handed through a
        // Channel and written to the log by a launched coroutine.
        val updates = Channel<String>(capacity = Channel.UNLIMITED)
        val relay = launch { for (line in updates) log(line) }
        // Starts below any real tenth (0..10), so the first callback always reports, even at zero
        // bytes.
        var reported = -1L // the tenth of the way through already reported

        try {
            ktfmt.install { read, total ->
                val tenth = if (total > 0) read * 10 / total else 0L
                if (tenth != reported) {
                    reported = tenth
                    // The channel is unlimited, so trySend never drops a message while it stays
                    // open.
                    updates.trySend("${read / 1_000_000} of ${total / 1_000_000} MB")
                }
            }
        } catch (failure: FormattingException) {
            // Rethrown as a toolchain error with the same status and message.
            throw ToolchainException(failure.status, failure.message)
        } finally {
            // Closing ends the relay loop, also on failure, so join below cannot wait forever.
            updates.close()
        }
        // Waits until every queued progress line is logged before the final message.
        relay.join()

        log("Checked and installed: ${ktfmt.jar}")
    }
}
