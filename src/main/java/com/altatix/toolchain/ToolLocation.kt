package com.altatix.toolchain

import java.nio.file.Path

/** Where the app found a tool, if it found one. */
sealed interface ToolLocation {
    /**
     * The path is whatever the locator reported, not necessarily resolved.
     */
    data class Found(val path: Path) : ToolLocation

    /**
     * Ships with the app, so it has no path.
     */
    data object BuiltIn : ToolLocation

    data object Missing : ToolLocation
}
