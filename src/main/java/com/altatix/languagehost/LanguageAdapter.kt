package com.altatix.languagehost

import java.nio.file.Path

/** What a language server is started for: the open [folder], the app's [dataDir], and the [finder]. */
data class LaunchContext(val folder: Path?, val dataDir: Path, val finder: ExecutableFinder)

/** Knows how to start one language's server. */
interface LanguageAdapter {
    /**
     * The id of the one language this adapter starts a server for.
     */
    val id: String

    /** The command line that starts the server, or null when its program is not found. */
    fun command(context: LaunchContext): List<String>?
}
