package com.altatix.toolchain.update

/**
 * Dependency-free version comparison for the `update` command.
 *
 * Versions are compared numerically segment by segment (dots, dashes,
 * underscores and plus signs all split segments; a leading `v` is ignored).
 * The leading run of numeric segments forms the comparison key; the first
 * non-numeric segment and everything after it is ignored. So `2.0.0-beta`
 * does not compare as older than `2.0.0`.
 * Malformed versions return `false` (never an update offer).
 */
object Versions {
    /** Whether [latest] is strictly newer than [current]. */
    fun newer(current: String?, latest: String?): Boolean {
        if (current == null) return false
        val currentSegments = parts(current) ?: return false
        if (latest == null) return false
        val latestSegments = parts(latest) ?: return false
        // Missing segments count as 0, so 2.0 and 2.0.0 compare equal.
        for (i in 0 until maxOf(currentSegments.size, latestSegments.size)) {
            val a = currentSegments.getOrElse(i) { 0 }
            val b = latestSegments.getOrElse(i) { 0 }
            // The first differing segment decides, and later segments are never read.
            if (a != b) return b > a
        }
        // Equal keys, such as 2.0 against 2.0.0-beta, offer no update.
        return false
    }

    /** The leading numeric segments of [version]; null when none lead. */
    private fun parts(version: String): List<Int>? {
        // For example "v1.10.0-rc1" gives [1, 10, 0], so 1.10 is newer than 1.9 by number rather
        // than by text. A segment too large for Int also ends the run.
        val numbers = version
            .trim()
            .removePrefix("v")
            .split('.', '_', '-', '+')
            .map { it.toIntOrNull() }
            .takeWhile { it != null }
            .filterNotNull()
        // An empty or wholly non-numeric version gives null, which newer turns into false.
        return if (numbers.isEmpty()) null else numbers
    }
}
