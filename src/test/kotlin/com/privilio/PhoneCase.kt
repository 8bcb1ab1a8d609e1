package com.privilio

import com.facebook.react.bridge.Arguments
import com.privilio.start.Phone
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app on the start's phone before each test; lines are played as in a script. */
@RunWith(RobolectricTestRunner::class)
abstract class PhoneCase {
    lateinit var phone: Phone
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startPhone() {
        phone = Phone()
    }

    fun run(vararg lines: String) = lines.flatMap { phone.run(it) }

    /** The JSON of each event of that name sent to JS so far. */
    fun events(name: String) = phone.context.events.filter { it.first == name }.map { Arguments.toJson(it.second) }
}
