package com.altatix.toolchain

/** A tool that is always present, so there is nothing to locate or install. */
internal class BuiltInTool(
    override val id: String,
    override val name: String,
    override val roles: List<ToolRole>,
    override val note: String? = null,
) : Tool {
    /**
     * There is nothing to install, so this is always null.
     */
    override val install: ToolInstall? = null
    override fun locate(): ToolLocation = ToolLocation.BuiltIn
}
