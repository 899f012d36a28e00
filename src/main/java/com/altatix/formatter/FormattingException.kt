package com.altatix.formatter

/** A formatter failure, with a status code for the caller. */
class FormattingException(val status: Int, override val message: String) :
    RuntimeException(message)
