package com.altatix.notification

/** A piece of work shown to the user while it runs. */
data class Work(val source: String, val title: String)

/** Tells the user about work as it starts and ends. */
fun interface Notifier {
    /** Shows [work] as running; the notice returned tells how it ended. */
    fun begin(work: Work): Notice

    /**
     * Each ending does nothing unless overridden, so a notice handles only the endings it needs.
     */
    interface Notice {
        fun done(message: String) {}

        fun failed(message: String) {}

        fun cancelled() {}
    }

    /**
     * NONE returns a notice that ignores every ending.
     */
    companion object {
        /** Tells no one. */
        val NONE = Notifier { object : Notice {} }
    }
}
