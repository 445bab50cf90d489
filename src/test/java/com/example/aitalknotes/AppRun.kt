package com.example.aitalknotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: `mvn -q test -Dtest=AppRun -Dapp.script=FILE`. Launches MainActivity in Robolectric and follows
 * the script (one command a line, see README), printing the screen's texts after each command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val script = System.getProperty("app.script") ?: error("give the script with -Dapp.script=FILE")
        val device = Device(compose, onboarded = false)
        device.launch()
        println("== start\n" + device.screenText())
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            device.command(line)
            println("== $line\n" + device.screenText())
        }
    }
}
