package com.altatix.toolchain.update

import com.altatix.toolchain.ToolInstall
import java.nio.file.Path

/** A package a toolchain manages: how it installs/updates, whether it owns a given executable, and whether an
 *  update is available. */
interface ToolPackage {
    /**
     * Short name of the managing tool, such as "npm" or "rustup".
     */
    val manager: String

    /** How to install/update this package. */
    val update: ToolInstall

    /** A handle if [path] is managed by this package, otherwise null. */
    fun owns(path: Path): Owned?

    /** Installed vs latest, or null when it can't be determined. */
    suspend fun check(path: Path): VersionCheck?

    /** Hook run ahead of checks; does nothing by default. */
    suspend fun refresh() {}
}
