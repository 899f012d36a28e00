/*
 * Checks that GoPackage claims only gopls under home's go/bin, and reads installed and latest
 * versions by running a fake go script found through ExecutableFinder. Check gives null when the
 * build info names another package or when go cannot be found.
 */
package com.altatix.toolchain.update

import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.Processes
import com.altatix.script
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class GoPackageTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `owns what go install put in its folder and reads versions through go`() = runBlocking {
        // Go uses GOBIN and GOPATH to pick its install folder, so the test runs only when both are
        // unset.
        assumeTrue(System.getenv("GOBIN") == null && System.getenv("GOPATH") == null)
        val tools = dir.resolve("tools")
        // Prints build info at v0.15.0 for the path in $3, and prints v0.16.0 only for the
        // golang.org/x/tools@latest query.
        script(
            tools,
            "go",
            """
            case "$1" in
            version) printf '%s: go1.22.0\n\tpath\tgolang.org/x/tools/gopls\n\tmod\tgolang.org/x/tools\tv0.15.0\th1:x=\n' "$3" ;;
            list) [ "$5" = golang.org/x/tools@latest ] && echo v0.16.0 ;;
            esac
            """.trimIndent(),
        )
        val home = dir.resolve("home")
        val gopls = home.resolve("go/bin/gopls")
        val go = GoPackage("golang.org/x/tools/gopls", ExecutableFinder(tools.toString()), Processes(), home)

        assertEquals(Owned(null), go.owns(gopls))
        assertNull(go.owns(tools.resolve("gopls")))
        assertNull(go.owns(home.resolve("go/bin/dlv")))
        assertEquals(VersionCheck("v0.15.0", "v0.16.0"), go.check(gopls))
        // The build info names golang.org/x/tools/gopls, which does not match this package.
        assertNull(GoPackage("example.com/gopls", ExecutableFinder(tools.toString()), Processes(), home).check(gopls))
        // No go script exists in home.
        assertNull(GoPackage("golang.org/x/tools/gopls", ExecutableFinder(home.toString()), Processes(), home).check(gopls))
    }
}
