/*
 * Checks that the app comes up with CallModule registered, and how the background voice service
 * starts and stops: on the microphone grant, through the JS start and stop calls, and through the
 * background-voice setting. Each run call returns the printed lines in order, so the assertions
 * pin service events, promise outcomes and notifications together.
 */
package com.privilio

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: the start, and background voice listening. */
class VoiceTest : PhoneCase() {
    /**
     * The notice shown while the service listens; when it is cancelled, the same text appears with
     * "posted" replaced by "cancelled".
     */
    private val voiceNotice = "notification posted 101 Voice Assistant Active: Listening for background commands..."

    @Test
    fun appStartsWithCallModuleAndStartsVoiceOncePermitted() {
        assertTrue(phone.context.getNativeModule("CallModule") is CallModule)
        assertEquals(listOf("service started com.privilio.VoiceCommandService", voiceNotice), run("grant RECORD_AUDIO"))
        assertTrue(VoiceCommandService.isServiceRunning)
        assertEquals(listOf("\"LISTENING\""), events("onVoiceStatus"))
    }

    @Test
    fun voiceStaysOffWhenTheUserDisabledIt() {
        run("CallModule.setBackgroundVoiceEnabled false")
        // With the setting off, granting the microphone starts nothing.
        assertEquals(emptyList<String>(), run("grant RECORD_AUDIO"))
    }

    @Test
    fun startAndStopListening() {
        // Without the microphone permission the call resolves rather than rejects, and no service
        // starts.
        assertEquals(listOf("resolve \"Waiting for mic permission\""), run("CallModule.startListeningForCommands"))
        run("CallModule.setBackgroundVoiceEnabled false", "grant RECORD_AUDIO")
        assertEquals(listOf("service started com.privilio.VoiceCommandService", "resolve \"Started\"", voiceNotice),
            run("CallModule.startListeningForCommands"))
        // A second start while the service runs resolves without starting another.
        assertEquals(listOf("resolve \"Already running\""), run("CallModule.startListeningForCommands"))
        assertEquals(listOf("service stopped com.privilio.VoiceCommandService", "resolve \"Stopped\"", voiceNotice.replace("posted", "cancelled")),
            run("CallModule.stopListeningForCommands"))
        assertFalse(VoiceCommandService.isServiceRunning)
        assertEquals("service started com.privilio.VoiceCommandService", run("CallModule.startListeningForCommands")[0])
        // Turning the setting off also stops a running service.
        assertEquals("service stopped com.privilio.VoiceCommandService", run("CallModule.setBackgroundVoiceEnabled false")[0])
    }

    @Test
    fun listeningWithoutARecognizerRejects() {
        run("CallModule.setBackgroundVoiceEnabled false", "grant RECORD_AUDIO")
        // With the only recognizer removed, the start call rejects and the status event reports it
        // as unavailable.
        shadowOf(app.packageManager).removeService(ComponentName("com.android.speech", "com.android.speech.RecognitionService"))
        assertEquals(listOf("reject VOICE_ERR Speech recognition unavailable."), run("CallModule.startListeningForCommands"))
        assertEquals(listOf("\"UNAVAILABLE\""), events("onVoiceStatus"))
    }
}
