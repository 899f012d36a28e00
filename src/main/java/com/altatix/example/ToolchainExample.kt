/*
 * Runs the toolchain commands from a shell and prints each result as indented JSON. main builds
 * the language catalog over a data folder, with ktfmt and debugpy installed beneath that folder,
 * and a manager whose notifier prints when each piece of work begins and how it ends. The
 * arguments choose one manager call; a ToolchainException ends the process with code 1 and
 * unrecognised arguments end it with code 2.
 */
package com.altatix.example

import com.altatix.client.Json
import com.altatix.debugger.python.DebugpyInstall
import com.altatix.formatter.ktfmt.KtfmtInstall
import com.altatix.languagehost.ExecutableFinder
import com.altatix.notification.Notifier
import com.altatix.process.Processes
import com.altatix.toolchain.LanguageCatalog
import com.altatix.toolchain.ToolchainException
import com.altatix.toolchain.ToolchainManager
import java.net.URI
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The editor's part, from the command line: `languages`, `install ID`, `update ID` or `check`.
 * Settings: TOOLCHAIN_DATA (the data folder), TOOLCHAIN_MAVEN_REPOSITORY and TOOLCHAIN_PYPI_FILES
 * (the addresses that ktfmt and debugpy are downloaded from).
 */
fun main(args: Array<String>) {
    // Without TOOLCHAIN_DATA, the data folder is .toolchain in the user's home.
    val data = Path.of(System.getenv("TOOLCHAIN_DATA") ?: "${System.getProperty("user.home")}/.toolchain")
    // The open folder is the working directory. An unset download address becomes an empty URI, so
    // an install from it fails in Download because the address has no http scheme.
    val catalog =
        LanguageCatalog(
            folder = { Path.of("").toAbsolutePath() },
            dataDir = data,
            ktfmt = KtfmtInstall(data.resolve("ktfmt"), URI.create(System.getenv("TOOLCHAIN_MAVEN_REPOSITORY").orEmpty())),
            processes = Processes(),
            finder = ExecutableFinder(),
            debugpy = DebugpyInstall(data.resolve("debugpy"), URI.create(System.getenv("TOOLCHAIN_PYPI_FILES").orEmpty())),
        )
    // Each begun piece of work gets its own notice, which reuses the work's title when it is
    // cancelled.
    val manager =
        ToolchainManager(catalog) { work ->
            println("[begin] ${work.title}")
            object : Notifier.Notice {
                override fun done(message: String) = println("[done] $message")

                override fun failed(message: String) = println("[failed] $message")

                override fun cancelled() = println("[cancelled] ${work.title}")
            }
        }
    // Install and update output is printed line by line as the command writes it.
    val log: suspend (String) -> Unit = { println(it) }
    val response =
        try {
            // Downloads report progress while they block a thread, so more than one is needed.
            runBlocking(Dispatchers.Default) {
                // Arguments must match both the word and the count exactly; anything else, such as
                // install with no ID, yields null.
                when {
                    args.size == 1 && args[0] == "languages" -> manager.languages()
                    args.size == 1 && args[0] == "check" -> manager.checkUpdates()
                    args.size == 2 && args[0] == "install" -> manager.install(args[1], log)
                    args.size == 2 && args[0] == "update" -> manager.update(args[1], log)
                    else -> null
                }
            }
        } catch (e: ToolchainException) {
            // The exception's status is printed before its message, for example 404 for an unknown
            // tool ID.
            System.err.println("${e.status}: ${e.message}")
            exitProcess(1)
        }
    if (response == null) {
        System.err.println("Usage: languages | install ID | update ID | check")
        exitProcess(2)
    }
    // Whichever response the command returned is written with the shared Kotlin-aware mapper.
    println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response))
}
