package com.cydero.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (README): Android starts the game through Robolectric, then the engine's calls
 * are played from the file named by -Dcalls, one call a line.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host()
        host.startServers()
        host.setUpDevice()
        host.launch()
        host.settle()
        File(System.getProperty("calls") ?: "host/example-calls.txt").forEachLine { line ->
            try {
                host.run(line)
            } catch (e: Exception) {
                val cause = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
                println("!! $cause")
                host.settle()
            }
        }
    }
}
