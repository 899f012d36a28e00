package com.altatix.toolchain.update

import com.altatix.formatter.ktfmt.KtfmtInstall
import com.altatix.toolchain.KtfmtDownload
import com.altatix.toolchain.ToolInstall
import java.nio.file.Path

/**
 * ktfmt, which the app downloads itself.
 *
 * Its install directory is named by version, so the directory name is the
 * installed version.
 */
class KtfmtPackage(private val ktfmt: KtfmtInstall) : ToolPackage {
    override val manager = "the app"
    override val update: ToolInstall = KtfmtDownload(ktfmt)

    /**
     * The parent directory's name is taken as the version, for any path with a parent, so this
     * claims nearly every path.
     */
    override fun owns(path: Path): Owned? =
        path.parent?.fileName?.let { Owned(it.toString()) }

    /**
     * latest comes from the release the app would download, with no network call.
     */
    override suspend fun check(path: Path): VersionCheck? =
        VersionCheck(current = owns(path)?.version, latest = ktfmt.release.version)
}
