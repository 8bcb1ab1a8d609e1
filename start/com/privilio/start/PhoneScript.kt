package com.privilio.start

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app under Robolectric as Android starts it, then plays the phone and the JS
 * side from the script file named on the command line and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneScript {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The test runs in Robolectric's own class loader: the path goes over as a property.
            System.setProperty("phone.script", args.firstOrNull() ?: run { println("usage: PhoneScript <script file>"); exitProcess(2) })
            val result = JUnitCore().run(PhoneScript::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun run() {
        val phone = Phone()
        for (line in File(System.getProperty("phone.script")).readLines().map { it.trim() }) {
            if (line.isNotEmpty() && !line.startsWith("#")) phone.run(line)
        }
    }
}
