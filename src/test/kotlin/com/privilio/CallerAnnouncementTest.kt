/*
 * Checks how CallModule speaks text through Robolectric's shadow text-to-speech engine, with
 * results read from promise outcomes and onTtsDone events. Direct calls with ScriptPromise let a
 * test send two requests before the engine finishes starting, or call its init listener by hand.
 */
package com.privilio

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.privilio.start.Phone.ScriptPromise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Job 4: caller announcement by speech. */
class CallerAnnouncementTest : PhoneCase() {
    /**
     * Read at each use, after the phone has started; the !! fails the test if instanceReference is
     * still null.
     */
    private val module get() = CallModule.instanceReference!!

    @Test
    fun speakOutAnnouncesTheCaller() {
        assertEquals(listOf("resolve \"Speaking\"", "spoken Call from Ann"), run("CallModule.speakOut \"Call from Ann\", 1.5"))
        assertEquals(listOf("\"CALLER_ANNOUNCE\""), events("onTtsDone"))
        assertEquals(listOf("resolve \"Speaking\"", "spoken Again"), run("CallModule.speakOut \"Again\", 1.0"))
        assertEquals(listOf("resolve \"Stopped\""), run("CallModule.stopSpeaking"))
        // Each finished utterance adds one CALL_ANNOUNCE event and the stop adds one stopped
        // event, in that order.
        assertEquals(listOf("\"CALLER_ANNOUNCE\"", "\"CALLER_ANNOUNCE\"", "\"stopped\""), events("onTtsDone"))
    }

    @Test
    fun whileTheEngineStartsOnlyTheLastTextIsSpoken() {
        val first = ScriptPromise()
        val second = ScriptPromise()
        module.speakOut("First caller", 1.0, first)
        module.speakOut("Second caller", 1.0, second)
        phone.settle()
        assertEquals("resolve \"Speaking\"", first.outcome)
        // The second request finds the engine still starting and is queued; only its text is
        // spoken once the engine is ready.
        assertEquals("resolve \"Queued\"", second.outcome)
        assertEquals(listOf("Second caller"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }

    @Test
    fun afterAFailedEngineStartTheNextTextIsSpoken() {
        val failed = ScriptPromise()
        module.speakOut("Caller", 1.0, failed)
        shadowOf(Looper.getMainLooper()).idle()
        // Reporting ERROR to the init listener rejects the pending promise, and the next speakOut
        // below still speaks.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals("reject TTS_ERR Initialization failed", failed.outcome)
        assertEquals(listOf("resolve \"Speaking\"", "spoken Call from Ann"), run("CallModule.speakOut \"Call from Ann\", 1.0"))
    }

    @Test
    fun stoppingWhileTheEngineStartsDropsTheText() {
        module.speakOut("Caller", 1.0, null)
        module.stopSpeaking(null)
        phone.settle()
        assertEquals(emptyList<String>(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        assertEquals(listOf("\"stopped\""), events("onTtsDone"))
        // Stopping before the engine is ready leaves nothing spoken and leaves the service's
        // speech flag false.
        assertEquals(false, VoiceCommandService.isTtsActive)
    }
}
