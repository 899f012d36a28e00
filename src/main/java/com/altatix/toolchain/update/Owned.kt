/*
 * Marks a path as managed, with its version or null.
 */
package com.altatix.toolchain.update

data class Owned(val version: String?)
