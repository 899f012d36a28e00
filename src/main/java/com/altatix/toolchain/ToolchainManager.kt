package com.altatix.toolchain

import com.altatix.client.response.LanguageResponse
import com.altatix.client.response.LanguageToolResponse
import com.altatix.client.response.LanguagesResponse
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.toolchain.update.ToolPackage
import com.altatix.toolchain.update.VersionCheck
import com.altatix.toolchain.update.Versions
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Installs, updates and checks for updates to the tools of the [LanguageCatalog].
 *
 * Installs and updates run one at a time. Update check results are kept in memory only.
 */
class ToolchainManager(
    private val catalog: LanguageCatalog,
    private val notifier: Notifier = Notifier.NONE,
) {
    /** One action at a time; waiters queue here rather than being rejected. */
    private val installing = Mutex()

    /**
     * Version checks by tool id. Read by [status], filled by [checkUpdates] and [update].
     */
    private val checked = ConcurrentHashMap<String, VersionCheck>()

    /**
     * Epoch milliseconds when the last full update check finished; null until one has finished. A
     * cancelled check never sets it.
     */
    private val checkedAt = AtomicReference<Long?>(null)

    /** Detection plus whichever update checks have already run. */
    suspend fun languages(): LanguagesResponse =
        runInterruptible(Dispatchers.IO) {
            LanguagesResponse(
                catalog.languages().map { language ->
                    LanguageResponse(language.id, language.name, language.extensions, language.tools.map(::status))
                },
                checkedAt.get(),
            )
        }

    /** Runs the tool's install recipe, passing its output to [log]. */
    suspend fun install(
        id: String,
        log: suspend (String) -> Unit,
    ): LanguagesResponse {
        val tool = find(id)
        // A tool with no install recipe gives 409 and never takes the lock.
        val install = tool.install ?: throw ToolchainException(409, "${tool.name} comes with another tool or with the app: there is nothing to install.")
        run("Installing ${tool.name}", "${tool.name} is installed.") { install.run(log) }
        // Read after the lock is released, so it reflects the tool's new location.
        return languages()
    }

    /** Updates one tool through the package manager that installed it. */
    suspend fun update(
        id: String,
        log: suspend (String) -> Unit,
    ): LanguagesResponse {
        val tool = find(id)
        val (path, owner) =
            owned(tool)
                ?: throw ToolchainException(
                    409,
                    "${tool.name} was not installed by a package manager the app knows: " +
                        "update it the way it was installed.",
                )
        run("Updating ${tool.name}", "${tool.name} is updated.") { owner.update.run(log) }
        // The old result is dropped first, so a failed re-check leaves no result rather than a
        // pre-update one still reporting an update.
        checked.remove(id)
        // runCatching also catches cancellation; ensureActive rethrows only if this coroutine
        // itself was cancelled, so any other failure is ignored.
        runCatching { owner.check(path) }.onFailure {
            // A check cancelled along with this call must stop it too.
            if (it is CancellationException) currentCoroutineContext().ensureActive()
        }.getOrNull()?.let { checked[id] = it }
        return languages()
    }

    /**
     * Checks every installed tool's package manager for updates.
     *
     * Each manager is refreshed once first, then at most [CHECKS_AT_ONCE] checks run at a time.
     * A failed check is logged and leaves the tool's earlier result in place.
     */
    suspend fun checkUpdates(): LanguagesResponse {
        // Finding owners may block: run it on the IO pool.
        val ownedTools =
            runInterruptible(Dispatchers.IO) {
                catalog
                    .languages()
                    .flatMap { it.tools }
                    .distinctBy { it.id }
                    .mapNotNull { tool -> owned(tool)?.let { Triple(tool, it.first, it.second) } }
            }

        val told = notifier.begin(Work("toolchain", "Checking for tool updates"))
        try {
            coroutineScope {
                // Refresh each manager once before checking its tools.
                ownedTools
                    .map { it.third }
                    .distinctBy { it.manager }
                    .map { manager -> async { runCatching { manager.refresh() } } }
                    .awaitAll()

                // Only the checks are limited to CHECKS_AT_ONCE; the refreshes above all run at
                // once.
                val slots = Semaphore(CHECKS_AT_ONCE)
                ownedTools
                    .map { (tool, path, owner) ->
                        async {
                            slots.withPermit {
                                runCatching { owner.check(path) }
                                    .onFailure {
                                        // Cancellation must propagate, not be logged as a
                                        // failed check.
                                        if (it is CancellationException) throw it
                                        // The tool's earlier result in checked stays in place.
                                        System.err.println("Languages: checking ${tool.id} failed: $it")
                                    }.getOrNull()
                                    ?.let { checked[tool.id] = it }
                            }
                        }
                    }.awaitAll()
            }
            // Reached only when every check has finished without cancellation.
            checkedAt.set(System.currentTimeMillis())
            val updates =
                runInterruptible(Dispatchers.IO) {
                    catalog
                        .languages()
                        .flatMap { it.tools }
                        .distinctBy { it.id }
                        .count { status(it).updateAvailable }
                }
            told.done(
                if (updates == 0) {
                    "Every installed tool is up to date."
                } else {
                    "$updates ${if (updates == 1) "tool has an update" else "tools have updates"}."
                },
            )
        } catch (e: CancellationException) {
            // A cancelled check is reported as cancelled, not failed.
            told.cancelled()
            throw e
        }
        return languages()
    }

    private suspend fun find(id: String): Tool =
        // The catalog may block: on the IO pool.
        runInterruptible(Dispatchers.IO) {
            catalog
                .languages()
                .flatMap { it.tools }
                .firstOrNull { it.id == id }
        } ?: throw ToolchainException(404, "No tool called $id is listed in Settings › Languages.")

    /** The tool's binary and the package manager that owns it, when both are known. */
    private fun owned(tool: Tool): Pair<Path, ToolPackage>? {
        val location = tool.locate()
        // BuiltIn and Missing tools have no binary to update.
        return if (location !is ToolLocation.Found) {
            null
        } else {
            location.path.let { path -> tool.owner(path)?.let { path to it.first } }
        }
    }

    private suspend fun run(
        title: String,
        done: String,
        work: suspend () -> Unit,
    ) = installing.withLock {
        // Cancelling the call cancels the work too: that is reported as cancelled, not failed.
        val told = notifier.begin(Work("toolchain", title))
        try {
            work()
            told.done(done)
        } catch (e: CancellationException) {
            told.cancelled()
            throw e
        } catch (e: Exception) {
            told.failed(if (e is ToolchainException) e.message else e.toString())
            throw e
        }
    }

    private fun status(tool: Tool): LanguageToolResponse {
        val location = tool.locate()
        val path = (location as? ToolLocation.Found)?.path
        val owner = path?.let { tool.owner(it) }
        val check = checked[tool.id]
        // The owner's recorded version wins over the version the check saw.
        val version = owner?.second?.version ?: check?.current
        // An update is offered only when a package manager owns the binary, because update goes
        // through that manager; a stored check alone is not enough.
        val available = owner != null && Versions.newer(version, check?.latest)
        return LanguageToolResponse(
            tool.id,
            tool.name,
            tool.roles.map { it.label },
            when (location) {
                is ToolLocation.Found -> "installed"
                ToolLocation.BuiltIn -> "built-in"
                ToolLocation.Missing -> "missing"
            },
            path?.toString(),
            tool.install?.shown,
            if (location == ToolLocation.Missing) {
                tool.install?.needs()
            } else if (available) {
                owner.first.update.needs()
            } else {
                null
            },
            tool.note,
            version,
            owner?.first?.manager,
            check?.latest,
            available,
            if (available) owner.first.update.shown else null,
        )
    }

    private companion object {
        /** The ceiling on update checks in flight at once. */
        const val CHECKS_AT_ONCE = 4
    }
}
