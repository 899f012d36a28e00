/*
 * Installed and latest version strings, each null when unknown.
 */
package com.altatix.toolchain.update

data class VersionCheck(val current: String?, val latest: String?)
