package com.altatix.languagehost

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Finds programs on a search path; [path] is also the PATH handed to the programs run. */
class ExecutableFinder(val path: String = System.getenv("PATH").orEmpty()) {
    /**
     * The first of [names] that is an executable file. A name holding a slash is taken as a path
     * as it is; a bare name is looked up in the folders of [path], in order.
     */
    fun find(vararg names: String): Path? =
        names.firstNotNullOfOrNull { name ->
            val candidates =
                if ('/' in name) {
                    // A relative name with a slash is resolved against the working directory and
                    // never searched in path.
                    listOf(Path.of(name))
                } else {
                    // Empty entries, as in "a::b" or a trailing separator, are skipped rather than
                    // searched as the working directory.
                    path.split(File.pathSeparator).filter { it.isNotEmpty() }.map { Path.of(it, name) }
                }
            // A directory or a plain file of that name is passed over.
            candidates.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
        }

    /**
     * Same search as the vararg form, names taken in list order.
     */
    fun find(names: List<String>): Path? = find(*names.toTypedArray())
}
