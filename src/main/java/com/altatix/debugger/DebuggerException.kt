package com.altatix.debugger

/** A debugger failure, with a status code for the caller. */
class DebuggerException(val status: Int, override val message: String) :
    RuntimeException(message)
