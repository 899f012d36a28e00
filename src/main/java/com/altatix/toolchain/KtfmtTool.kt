/*
 * Describes ktfmt as a formatter whose install step is a KtfmtDownload and whose update package
 * and location all share one KtfmtInstall, so they act on the same jar.
 */
package com.altatix.toolchain

import com.altatix.formatter.ktfmt.KtfmtInstall
import com.altatix.toolchain.update.KtfmtPackage
import com.altatix.toolchain.update.ToolPackage

/** ktfmt, kept in the application's data and run by the application. */
internal class KtfmtTool(private val ktfmt: KtfmtInstall) : Tool {

    override val id: String = "ktfmt"
    override val name: String = "ktfmt"
    override val roles: List<ToolRole> = listOf(ToolRole.FORMATTER)
    override val install: ToolInstall = KtfmtDownload(ktfmt)
    override val note: String = "Kept in the app's data and run by the app; nothing goes on PATH."
    override val packages: List<ToolPackage> = listOf(KtfmtPackage(ktfmt))

    /**
     * The jar path is reported only when installed() returns true.
     */
    override fun locate(): ToolLocation =
        if (ktfmt.installed()) ToolLocation.Found(ktfmt.jar) else ToolLocation.Missing
}
