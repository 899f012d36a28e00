package com.altatix.languagehost

/** The adapter of each language that has a server. */
object LanguageAdapters {
    /**
     * One adapter per language; for Python the first program found, pyright before basedpyright,
     * is used.
     */
    val all: List<LanguageAdapter> =
        listOf(
            ProgramAdapter("typescript", listOf("typescript-language-server"), "--stdio"),
            ProgramAdapter("kotlin", listOf("kotlin-lsp"), "--stdio"),
            ProgramAdapter("python", listOf("pyright-langserver", "basedpyright-langserver"), "--stdio"),
            ProgramAdapter("go", listOf("gopls")),
            ProgramAdapter("rust", listOf("rust-analyzer")),
            ProgramAdapter("swift", listOf("sourcekit-lsp")),
            ProgramAdapter("cpp", listOf("clangd")),
            object : LanguageAdapter {
                override val id = "java"

                // jdtls keeps a workspace of its own for each folder it opens.
                override fun command(context: LaunchContext): List<String>? {
                    val jdtls = context.finder.find("jdtls") ?: return null
                    // The folder's path is hashed into a name; with no folder open the string
                    // "null" is hashed, so all such launches share one workspace.
                    val workspace = Integer.toHexString(context.folder.toString().hashCode())
                    // The workspace lives under the app's data, not inside the opened folder.
                    return listOf(jdtls.toString(), "-data", context.dataDir.resolve("jdtls").resolve(workspace).toString())
                }
            },
        )

    /** A server started as the first of [programs] found, with [arguments]. */
    private class ProgramAdapter(
        override val id: String,
        private val programs: List<String>,
        private vararg val arguments: String,
    ) : LanguageAdapter {
        // Null when none of programs is found; otherwise the program's full path followed by
        // arguments.
        override fun command(context: LaunchContext): List<String>? =
            context.finder.find(programs)?.let { listOf(it.toString(), *arguments) }
    }
}
