package com.altatix.toolchain

import com.altatix.toolchain.update.Owned
import com.altatix.toolchain.update.ToolPackage
import java.nio.file.Path

/** A tool the app can find, install, and report on. */
interface Tool {
    /** Stable, unique id. */
    val id: String

    /**
     * Display name, unlike the stable id.
     */
    val name: String
    /**
     * A tool may hold several roles at once.
     */
    val roles: List<ToolRole>

    /** How to install the tool, if the app can. */
    val install: ToolInstall?

    /** Shown when there is no [install] to run. */
    val note: String?

    fun locate(): ToolLocation

    /** The package managers that may own and update this tool. */
    val packages: List<ToolPackage> get() = emptyList()

    /** The package that owns [path], if any manager claims it. */
    fun owner(path: Path): Pair<ToolPackage, Owned>? =
        packages.firstNotNullOfOrNull { pack -> pack.owns(path)?.let { pack to it } }
}
