package com.altatix.toolchain

import com.altatix.languagehost.ExecutableFinder
import com.altatix.toolchain.update.ToolPackage

/**
 * A tool found on the machine by [finder] under one of the names in [programs].
 *
 * [install] and [note] may be null, and [packages] may be empty.
 */
internal class ProgramTool(
    override val id: String,
    override val name: String,
    override val roles: List<ToolRole>,
    private val programs: List<String>,
    private val finder: ExecutableFinder,
    override val install: ToolInstall?,
    override val note: String? = null,
    override val packages: List<ToolPackage> = emptyList(),
) : Tool {

    /**
     * Names are passed in order; the first one the finder resolves wins, and none found means
     * Missing.
     */
    override fun locate(): ToolLocation =
        finder.find(*programs.toTypedArray())?.let { ToolLocation.Found(it) } ?: ToolLocation.Missing
}
