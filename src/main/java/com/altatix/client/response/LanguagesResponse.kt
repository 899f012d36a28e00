package com.altatix.client.response

/** Every language and its tools; [checkedAt] is when the last full update check finished. */
data class LanguagesResponse(
    val languages: List<LanguageResponse>,
    val checkedAt: Long?,
)

/**
 * One language as listed: its id and name, the extensions it covers and the tools that serve it,
 * each with its own state.
 */
data class LanguageResponse(
    val id: String,
    val name: String,
    val extensions: List<String>,
    val tools: List<LanguageToolResponse>,
)

/** One tool's state: where it is, how it installs, who owns it and whether it has an update. */
data class LanguageToolResponse(
    val id: String,
    val name: String,
    val roles: List<String>,
    val state: String,
    val path: String?,
    val install: String?,
    val needs: String?,
    val note: String?,
    val version: String?,
    val manager: String?,
    val latest: String?,
    val updateAvailable: Boolean,
    val update: String?,
)
