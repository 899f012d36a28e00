/*
 * Checks that Processes kills a command past its timeout and keeps the output it wrote before
 * being killed. It also checks that a program that cannot start yields a null exit code.
 */
package com.altatix.process

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

class ProcessesTest {
    @Test
    fun `a command past its time is ended, and one that cannot start is not ok`() = runBlocking {
        val started = System.nanoTime()
        val slow = Processes().run(ProcessSpec(listOf("sh", "-c", "echo begun; sleep 30")), 300.milliseconds)
        assertTrue(slow.timedOut)
        assertFalse(slow.ok)
        assertTrue(slow.output.startsWith("begun"))
        // Finishing well under the 30 s sleep proves the process was killed rather than waited
        // for.
        assertTrue(System.nanoTime() - started < 10.seconds.inWholeNanoseconds)

        val missing = Processes().run(ProcessSpec(listOf("/no/such/program")), 5.seconds)
        assertFalse(missing.ok)
        assertNull(missing.exitCode)
    }
}
