package com.altatix.toolchain

/** A failure the caller can act on: it carries a status code. */
class ToolchainException(val status: Int, override val message: String) :
    RuntimeException(message)
