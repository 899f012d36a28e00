/*
 * Builds the catalog of supported languages, each with its file extensions and the tools behind
 * it: language servers, formatters, compilers, runtimes, build tools and debuggers. languages()
 * builds everything from small factory helpers, which pass the shared ExecutableFinder and
 * Processes into each install command, update package and tool. Installs are CommandInstall
 * objects that hold argument lists, and packages name the Homebrew formula, npm package, Go module
 * or rustup toolchain a tool can be updated from. Server tools also get an adapter looked up by id
 * in LanguageAdapters, a supplier for the working folder, and a toolchain directory under dataDir.
 * The rustup package is created once and reused, while the other tools, installs and packages are
 * built again on each call.
 */
package com.altatix.toolchain

import com.altatix.debugger.python.DebugpyInstall
import com.altatix.formatter.ktfmt.KtfmtInstall
import com.altatix.languagehost.ExecutableFinder
import com.altatix.languagehost.LanguageAdapters
import com.altatix.process.Processes
import com.altatix.toolchain.update.BrewPackage
import com.altatix.toolchain.update.GoPackage
import com.altatix.toolchain.update.NpmPackage
import com.altatix.toolchain.update.RustupPackage
import com.altatix.toolchain.update.ToolPackage
import java.nio.file.Path

/**
 * The languages CodePiano can help, and the tools behind each one.
 */
class LanguageCatalog(
    private val folder: () -> Path?,
    private val dataDir: Path,
    private val ktfmt: KtfmtInstall,
    private val processes: Processes,
    private val finder: ExecutableFinder = ExecutableFinder(),
    private val debugpy: DebugpyInstall? = null,
) {
    /**
     * Returns nine languages in a fixed order: TypeScript, Kotlin, Java, Python, Go, Rust, Swift,
     * C/C++ and Bazel. Tools that more than one language needs are built once above the list.
     * Within one call, Kotlin and Java therefore hold the same gradle object, and Rust and C/C++
     * hold the same lldb object. A second call returns new instances of these. Callers that
     * compare tools by identity across calls should compare by id instead. Each language's tools
     * keep the order in which they are written below.
     */
    fun languages(): List<Language> {
        // Built ahead of the list like the shared tools, although only the TypeScript entry refers
        // to it.
        val node =
            program(
                id = "node",
                name = "Node.js",
                roles = listOf(ToolRole.RUNTIME),
                programs = listOf("node"),
                install = command(listOf("brew", "install", "node")),
                note = "Brings npm, which installs the TypeScript and Python servers.",
                packages = listOf(brew("node")),
            )
        // Used by both the Kotlin and the Java entries, so within one call both lists hold this
        // exact object.
        val gradle =
            program(
                id = "gradle",
                name = "Gradle",
                roles = listOf(ToolRole.BUILD),
                programs = listOf("gradle"),
                install = command(listOf("brew", "install", "gradle")),
                note = "A project with a Gradle wrapper (./gradlew) needs nothing installed.",
                packages = listOf(brew("gradle")),
            )
        // Only the Go entry lists this tool. The gopls and Delve install commands below start with
        // `go`, so they can only run once this compiler is on the path.
        val go =
            program(
                id = "go",
                name = "Go",
                roles = listOf(ToolRole.COMPILER),
                programs = listOf("go"),
                install = command(listOf("brew", "install", "go")),
                packages = listOf(brew("go")),
            )
        // Runs through `sh -c` because the command pipes the output of curl into a second shell.
        // If the words were passed as separate arguments without a shell, the pipe would reach
        // curl as a literal argument. This is a single step, so it runs as one process.
        val rustup =
            command(
                listOf(
                    "sh",
                    "-c",
                    "curl --proto '=https' --tlsv1.2 -sSf https://sh.rustup.rs | sh -s -- -y",
                ),
            )
        // One install object is shared by six tools in a call: LLDB, SourceKit-LSP, the Swift
        // compiler, clangd, Clang and Make. Installing any of them asks for the same command line
        // tools.
        val xcode = command(listOf("xcode-select", "--install"))
        // The programs list holds the bare name and then three absolute paths: inside Xcode, in
        // the standalone Command Line Tools, and under Homebrew's llvm. This covers the case where
        // lldb-dap is installed but not on the path. It installs through the Xcode tools step but
        // updates through the llvm formula, so the two actions use different sources. Rust and
        // C/C++ both list this object.
        val lldb =
            program(
                id = "lldb-dap",
                name = "LLDB",
                roles = listOf(ToolRole.DEBUGGER),
                programs =
                    listOf(
                        "lldb-dap",
                        "/Applications/Xcode.app/Contents/Developer/usr/bin/lldb-dap",
                        "/Library/Developer/CommandLineTools/usr/bin/lldb-dap",
                        "/opt/homebrew/opt/llvm/bin/lldb-dap",
                    ),
                install = xcode,
                note = "Requires an LLVM or Xcode build with lldb-dap for local native debugging.",
                packages = listOf(brew("llvm")),
            )

        // buildList keeps insertion order, so the order of the add calls is the order callers see.
        // The list is built fresh on every call to languages().
        return buildList {
            // The server's packages list two npm packages, and its single install step installs
            // both in one npm command. Prettier and tsc each name an npm package first and then a
            // Homebrew formula as another update source.
            add(
                Language(
                    id = "typescript",
                    name = "TypeScript and JavaScript",
                    extensions = listOf("ts", "tsx", "js", "jsx", "mjs", "cjs"),
                    tools =
                        listOf(
                            server(
                                id = "typescript-language-server",
                                name = "TypeScript language server",
                                adapter = "typescript",
                                note = "A project's own TypeScript in node_modules is used first.",
                                packages = listOf(npm("typescript-language-server"), npm("typescript")),
                                install = command(listOf("npm", "install", "-g", "typescript-language-server", "typescript")),
                            ),
                            program(
                                id = "prettier",
                                name = "Prettier",
                                roles = listOf(ToolRole.FORMATTER),
                                programs = listOf("prettier"),
                                install = command(listOf("npm", "install", "-g", "prettier")),
                                note = "A project's own Prettier is used first.",
                                packages = listOf(npm("prettier"), brew("prettier")),
                            ),
                            program(
                                id = "tsc",
                                name = "TypeScript compiler (tsc)",
                                roles = listOf(ToolRole.COMPILER),
                                programs = listOf("tsc"),
                                install = command(listOf("npm", "install", "-g", "typescript")),
                                note = "A project's own TypeScript is used first.",
                                packages = listOf(npm("typescript"), brew("typescript")),
                            ),
                            node,
                        ),
                ),
            )
            // The formatter is a KtfmtTool that wraps the KtfmtInstall passed to the constructor,
            // instead of going through program(). It gets no programs list, install command or
            // packages here. gradle is the same object the Java entry uses.
            add(
                Language(
                    id = "kotlin",
                    name = "Kotlin",
                    extensions = listOf("kt", "kts"),
                    tools =
                        listOf(
                            server(
                                id = "kotlin-lsp",
                                name = "Kotlin LSP",
                                adapter = "kotlin",
                                install = command(listOf("brew", "install", "JetBrains/utils/kotlin-lsp")),
                                packages = listOf(brew("JetBrains/utils/kotlin-lsp")),
                            ),
                            KtfmtTool(ktfmt),
                            program(
                                id = "kotlinc",
                                name = "Kotlin compiler (kotlinc)",
                                roles = listOf(ToolRole.COMPILER),
                                programs = listOf("kotlinc"),
                                install = command(listOf("brew", "install", "kotlin")),
                                note = "Compiles your Kotlin solutions in Code Gym.",
                                packages = listOf(brew("kotlin")),
                            ),
                            gradle,
                        ),
                ),
            )
            // This entry lists two formatters. The Eclipse formatter is a BuiltInTool with no
            // programs, install or packages, and it gets neither the finder nor Processes.
            // google-java-format is a separate external program. The last item is the shared
            // gradle object.
            add(
                Language(
                    id = "java",
                    name = "Java",
                    extensions = listOf("java"),
                    tools =
                        listOf(
                            server(
                                id = "jdtls",
                                name = "Eclipse JDT language server",
                                adapter = "java",
                                install = command(listOf("brew", "install", "jdtls")),
                                packages = listOf(brew("jdtls")),
                            ),
                            BuiltInTool(
                                id = "eclipse-formatter",
                                name = "Eclipse formatter",
                                roles = listOf(ToolRole.FORMATTER),
                                note = "Part of the app.",
                            ),
                            program(
                                id = "google-java-format",
                                name = "google-java-format",
                                roles = listOf(ToolRole.FORMATTER),
                                programs = listOf("google-java-format"),
                                install = command(listOf("brew", "install", "google-java-format")),
                                note = "Optional: choose it in Settings › Formatter.",
                                packages = listOf(brew("google-java-format")),
                            ),
                            program(
                                id = "javac",
                                name = "Java compiler (JDK)",
                                roles = listOf(ToolRole.COMPILER),
                                programs = listOf("javac"),
                                install = command(listOf("brew", "install", "openjdk")),
                                note = "Compiles your Java solutions in Code Gym.",
                                packages = listOf(brew("openjdk")),
                            ),
                            gradle,
                        ),
                ),
            )
            // The debugger is added last, and only when a DebugpyInstall was supplied. With the
            // default null, listOfNotNull adds nothing and Python has four tools. The python3
            // runtime passes no packages, so it has the empty default and no update source.
            // Pyright lists three packages: basedpyright is an extra npm package that the install
            // step does not install.
            add(
                Language(
                    id = "python",
                    name = "Python",
                    extensions = listOf("py", "pyi"),
                    tools =
                        listOf(
                            server(
                                id = "pyright",
                                name = "Pyright",
                                adapter = "python",
                                note = "Also the Build's type checker. basedpyright works too.",
                                packages = listOf(npm("pyright"), brew("pyright"), npm("basedpyright")),
                                install = command(listOf("npm", "install", "-g", "pyright")),
                            ),
                            program(
                                id = "ruff",
                                name = "Ruff",
                                roles = listOf(ToolRole.FORMATTER),
                                programs = listOf("ruff"),
                                install = command(listOf("brew", "install", "ruff")),
                                packages = listOf(brew("ruff")),
                            ),
                            program(
                                id = "python3",
                                name = "Python",
                                roles = listOf(ToolRole.RUNTIME),
                                programs = listOf("python3"),
                                install = command(listOf("brew", "install", "python")),
                            ),
                            program(
                                id = "uv",
                                name = "uv",
                                roles = listOf(ToolRole.BUILD),
                                programs = listOf("uv"),
                                install = command(listOf("brew", "install", "uv")),
                                note = "Installs a project's dependencies when it has uv.lock.",
                                packages = listOf(brew("uv")),
                            ),
                        ) + listOfNotNull(debugpy?.let(::DebugpyTool)),
                ),
            )
            // gofmt is the only program() call here whose install is null, and it has no packages,
            // so this catalog gives it neither an install nor an update. The GoPackage entries
            // take the module path without the `@latest` suffix that the install commands add.
            // Both Go packages and both installs need the go executable from the shared go tool.
            add(
                Language(
                    id = "go",
                    name = "Go",
                    extensions = listOf("go"),
                    tools =
                        listOf(
                            server(
                                id = "gopls",
                                name = "gopls",
                                adapter = "go",
                                install = command(listOf("go", "install", "golang.org/x/tools/gopls@latest")),
                                packages = listOf(GoPackage("golang.org/x/tools/gopls", finder, processes), brew("gopls")),
                            ),
                            program(
                                id = "gofmt",
                                name = "gofmt",
                                roles = listOf(ToolRole.FORMATTER),
                                programs = listOf("gofmt"),
                                install = null,
                                note = "Comes with Go, and updates with it.",
                            ),
                            program(
                                id = "dlv",
                                name = "Delve",
                                roles = listOf(ToolRole.DEBUGGER),
                                programs = listOf("dlv"),
                                install = command(listOf("go", "install", "github.com/go-delve/delve/cmd/dlv@latest")),
                                note = "Debug starts a `go run` runner under it.",
                                packages = listOf(GoPackage("github.com/go-delve/delve/cmd/dlv", finder, processes), brew("delve")),
                            ),
                            go,
                        ),
                ),
            )
            // All three Rust tools point to rustupPackage, the single lazy instance, and that same
            // object also appears in every later call. The rust-analyzer and rustfmt installs run
            // `rustup component add`, so they need the toolchain that cargo's shell installer sets
            // up first. The last tool is the lldb object shared with C/C++.
            add(
                Language(
                    id = "rust",
                    name = "Rust",
                    extensions = listOf("rs"),
                    tools =
                        listOf(
                            server(
                                id = "rust-analyzer",
                                name = "rust-analyzer",
                                adapter = "rust",
                                install = command(listOf("rustup", "component", "add", "rust-analyzer")),
                                packages = listOf(rustupPackage, brew("rust-analyzer")),
                            ),
                            program(
                                id = "rustfmt",
                                name = "rustfmt",
                                roles = listOf(ToolRole.FORMATTER),
                                programs = listOf("rustfmt"),
                                install = command(listOf("rustup", "component", "add", "rustfmt")),
                                packages = listOf(rustupPackage),
                            ),
                            program(
                                id = "cargo",
                                name = "Rust toolchain (rustup, cargo)",
                                roles = listOf(ToolRole.COMPILER),
                                programs = listOf("cargo"),
                                install = rustup,
                                note = "rustup's own installer, from rustup.rs.",
                                packages = listOf(rustupPackage, brew("rust")),
                            ),
                            lldb,
                        ),
                ),
            )
            // SourceKit-LSP and the Swift compiler both install through the shared Xcode step and
            // pass no packages, so no update source is listed for them. Swift has four tools and
            // no debugger.
            add(
                Language(
                    id = "swift",
                    name = "Swift",
                    extensions = listOf("swift"),
                    tools =
                        listOf(
                            server(
                                id = "sourcekit-lsp",
                                name = "SourceKit-LSP",
                                adapter = "swift",
                                note = "Comes with Xcode's command line tools, and updates with them.",
                                install = xcode,
                            ),
                            program(
                                id = "swift-format",
                                name = "swift-format",
                                roles = listOf(ToolRole.FORMATTER),
                                programs = listOf("swift-format"),
                                install = command(listOf("brew", "install", "swift-format")),
                                packages = listOf(brew("swift-format")),
                            ),
                            program(
                                id = "swift",
                                name = "Swift compiler",
                                roles = listOf(ToolRole.COMPILER),
                                programs = listOf("swift"),
                                install = xcode,
                                note = "Comes with Xcode's command line tools, and updates with them.",
                            ),
                            program(
                                id = "xcode-build-server",
                                name = "xcode-build-server",
                                roles = listOf(ToolRole.BUILD),
                                programs = listOf("xcode-build-server"),
                                install = command(listOf("brew", "install", "xcode-build-server")),
                                note =
                                    "Lets SourceKit-LSP follow references across an Xcode project's files: run" +
                                        " xcode-build-server config -project <App>.xcodeproj -scheme <Scheme> in its" +
                                        " folder, then build once. A Swift package needs nothing.",
                                packages = listOf(brew("xcode-build-server")),
                            ),
                        ),
                ),
            )
            // The extensions include header files (h, hpp, hh, hxx) as well as sources. Clang
            // lists clang and then gcc among its programs. Homebrew's llvm formula appears under
            // clangd, clang-format and LLDB, and each brew() call creates its own package object
            // for it. LLDB is the same object the Rust entry holds.
            add(
                Language(
                    id = "cpp",
                    name = "C and C++",
                    extensions = listOf("c", "h", "cc", "cpp", "cxx", "hpp", "hh", "hxx"),
                    tools =
                        listOf(
                            server(
                                id = "clangd",
                                name = "clangd",
                                adapter = "cpp",
                                note =
                                    "Comes with Xcode's command line tools; Homebrew's llvm brings a newer one." +
                                        " Reads compile_commands.json.",
                                install = xcode,
                                packages = listOf(brew("llvm")),
                            ),
                            program(
                                id = "clang-format",
                                name = "clang-format",
                                roles = listOf(ToolRole.FORMATTER),
                                programs = listOf("clang-format"),
                                install = command(listOf("brew", "install", "clang-format")),
                                packages = listOf(brew("clang-format"), brew("llvm")),
                            ),
                            program(
                                id = "clang",
                                name = "Clang",
                                roles = listOf(ToolRole.COMPILER),
                                programs = listOf("clang", "gcc"),
                                install = xcode,
                                note = "Comes with Xcode's command line tools, and updates with them.",
                            ),
                            program(
                                id = "cmake",
                                name = "CMake",
                                roles = listOf(ToolRole.BUILD),
                                programs = listOf("cmake"),
                                install = command(listOf("brew", "install", "cmake")),
                                note = "Writes compile_commands.json for clangd with -DCMAKE_EXPORT_COMPILE_COMMANDS=ON.",
                                packages = listOf(brew("cmake")),
                            ),
                            program(
                                id = "make",
                                name = "Make",
                                roles = listOf(ToolRole.BUILD),
                                programs = listOf("make"),
                                install = xcode,
                                note = "Apple's Command Line Tools include GNU Make.",
                            ),
                            program(
                                id = "ninja",
                                name = "Ninja",
                                roles = listOf(ToolRole.BUILD),
                                programs = listOf("ninja"),
                                install = command(listOf("brew", "install", "ninja")),
                                packages = listOf(brew("ninja")),
                            ),
                            lldb,
                            program(
                                id = "bear",
                                name = "Bear",
                                roles = listOf(ToolRole.BUILD),
                                programs = listOf("bear"),
                                install = command(listOf("brew", "install", "bear")),
                                note = "Writes compile_commands.json for clangd from a make build: bear -- make.",
                                packages = listOf(brew("bear")),
                            ),
                        ),
                ),
            )
            // Bazel has only its launcher here: no language server, formatter or compiler.
            add(
                Language(
                    id = "bazel",
                    name = "Bazel",
                    extensions = listOf("bzl", "bazel"),
                    tools =
                        listOf(
                            program(
                                id = "bazelisk",
                                name = "Bazelisk",
                                roles = listOf(ToolRole.BUILD),
                                programs = listOf("bazelisk", "bazel"),
                                install = command(listOf("brew", "install", "bazelisk")),
                                note = "Runs the Bazel version a project pins in .bazelversion.",
                                packages = listOf(brew("bazelisk"), npm("@bazel/bazelisk")),
                            ),
                        ),
                ),
            )
        }
    }

    /**
     * The RustupPackage is created the first time a languages() call reaches the Rust entry, and
     * later calls get the same instance. Kotlin's lazy defaults to synchronized initialization, so
     * concurrent first calls still create only one.
     */
    private val rustupPackage by lazy { RustupPackage(finder, processes) }

    /**
     * Each vararg is one step, given as the full argument list for one command. toList() copies
     * the array into a list, so CommandInstall can hold steps in order. Every call in this class
     * passes exactly one step.
     */
    private fun command(vararg steps: List<String>): CommandInstall = CommandInstall(steps.toList(), finder, processes)

    /**
     * Returns a new package object on each call. The same formula used by several tools gives
     * separate but equal-looking objects, not one shared instance.
     */
    private fun brew(formula: String): BrewPackage = BrewPackage(formula, finder, processes)

    /**
     * Works like brew(): one new NpmPackage per call, wired to the same finder and Processes.
     */
    private fun npm(name: String): NpmPackage = NpmPackage(name, finder, processes)

    /**
     * Supplies the catalog's shared finder to each external program tool. Unlike server(), install
     * may be null. note defaults to null and packages to an empty list, and Python's runtime,
     * gofmt, the Swift compiler, Clang and Make rely on those defaults.
     */
    private fun program(
        id: String,
        name: String,
        roles: List<ToolRole>,
        programs: List<String>,
        install: ToolInstall?,
        note: String? = null,
        packages: List<ToolPackage> = emptyList(),
    ): ProgramTool =
        ProgramTool(
            id = id,
            name = name,
            roles = roles,
            programs = programs,
            finder = finder,
            install = install,
            note = note,
            packages = packages,
        )

    /**
     * The adapter lookup uses first, which throws NoSuchElementException when no LanguageAdapters
     * entry has that id. Because this runs eagerly for every server, one wrong adapter string
     * makes every languages() call fail. The folder lambda calls folder() again each time it is
     * invoked, so it follows a change of folder and falls back to the user.home property while
     * folder() returns null. Every server gets the same "toolchain" directory under dataDir.
     */
    private fun server(
        id: String,
        name: String,
        adapter: String,
        install: ToolInstall,
        note: String? = null,
        packages: List<ToolPackage> = emptyList(),
    ): ServerTool =
        ServerTool(
            id = id,
            name = name,
            adapter = LanguageAdapters.all.first { it.id == adapter },
            folder = { folder() ?: Path.of(System.getProperty("user.home")) },
            dataDir = dataDir.resolve("toolchain"),
            finder = finder,
            install = install,
            note = note,
            packages = packages,
        )
}
