package com.altatix.toolchain

/** A language: its file extensions and the tools for it. */
data class Language(
    val id: String,
    val name: String,
    val extensions: List<String>,
    val tools: List<Tool>,
)
