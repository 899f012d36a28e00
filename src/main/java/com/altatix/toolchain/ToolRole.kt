package com.altatix.toolchain

/** What a tool is used for. A tool can hold several of these. */
enum class ToolRole(val label: String) {
    /**
     * Each label is the text shown for that role.
     */
    SERVER("Language server"),
    FORMATTER("Formatter"),
    COMPILER("Compiler"),
    TYPE_CHECKER("Type checker"),
    BUILD("Build tool"),
    DEBUGGER("Debugger"),
    RUNTIME("Runtime"),
}
