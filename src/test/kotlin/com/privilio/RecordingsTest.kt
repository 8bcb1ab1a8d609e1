/*
 * Checks call recording and the recordings list through CallModule, with files in the app's
 * external music folder. Starting a recording stops the voice command service first, then records
 * to a file named from the caller's number and a time. Listing, playback, Base64 reads, sharing,
 * download and delete then act on those files by path.
 */
package com.privilio

import android.media.MediaRecorder
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Job 11: call recording. */
class RecordingsTest : PhoneCase() {
    private val music get() = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!

    @Test
    fun recordThenListPlayShareAndDelete() {
        run("grant RECORD_AUDIO")
        val started = run("CallModule.startRecording \"+1 (555) 010-9999\"")
        // The voice command service is stopped before recording, even when the start then rejects,
        // as the test below shows.
        assertEquals("service stopped com.privilio.VoiceCommandService", started[0])
        // The file name keeps the + but drops the spaces, brackets and dashes of the number.
        val path = Regex("CALL_\\+15550109999_\\d+\\.m4a").find(started[1])!!.value
        assertTrue(started[1].startsWith("resolve {\"status\":\"RECORDING_STARTED\",\"filePath\":"))
        assertEquals(listOf("resolve {\"status\":\"ALREADY_RECORDING\"}"), run("CallModule.startRecording \"5550101\""))
        assertTrue(run("CallModule.stopRecording")[0].endsWith("$path\"}"))
        // Stopping with no recording running resolves an empty path.
        assertEquals(listOf("resolve {\"filePath\":\"\"}"), run("CallModule.stopRecording"))

        run("file CALL_5550101_1700000000000.m4a abc")
        val file = "${music.absolutePath.replace("/", "\\/")}\\/CALL_5550101_1700000000000.m4a"
        // The number and timestamp are taken from the file name, and size 3 counts the three bytes
        // written.
        assertEquals(listOf("resolve [{\"id\":\"CALL_5550101_1700000000000.m4a\",\"path\":\"$file\",\"number\":\"5550101\",\"timestamp\":\"1700000000000\",\"size\":3,\"duration\":60000}]"),
            run("CallModule.getRecordings"))
        assertEquals(listOf("resolve \"Playback started\""), run("CallModule.playRecording \"\$MUSIC/CALL_5550101_1700000000000.m4a\""))
        // Once playback is stopped, seekTo rejects for want of a player.
        assertEquals(listOf("resolve \"Seeked to 1500\"", "resolve \"Playback stopped successfully\"", "reject ERROR MediaPlayer not initialized"),
            run("CallModule.seekTo 1500", "CallModule.stopPlayback", "CallModule.seekTo 1500"))
        assertEquals(listOf("resolve \"YWJj\""), run("CallModule.getAudioBase64 \"\$MUSIC/CALL_5550101_1700000000000.m4a\""))
        // Sharing wraps a SEND of the file's content URI from the app's provider in a chooser.
        assertEquals(listOf("resolve \"Opened\"", "activity started android.intent.action.CHOOSER android.intent.extra.INTENT=[android.intent.action.SEND type audio/* " +
            "android.intent.extra.STREAM=content://com.privilio.provider/music/CALL_5550101_1700000000000.m4a] android.intent.extra.TITLE=Share Recording"),
            run("CallModule.shareRecording \"\$MUSIC/CALL_5550101_1700000000000.m4a\""))
        assertEquals(listOf("resolve \"Saved to Downloads\""), run("CallModule.downloadRecording \"\$MUSIC/CALL_5550101_1700000000000.m4a\""))
        // The Downloads folder now holds a copy with the same content.
        assertEquals(listOf("abc"), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.map { it.readText() })
        // The first delete removes the file, so the second rejects and the list is empty again.
        assertEquals(listOf("resolve \"Deleted\"", "reject DELETE_ERROR Could not delete", "resolve []"),
            run("CallModule.deleteRecording \"\$MUSIC/CALL_5550101_1700000000000.m4a\"", "CallModule.deleteRecording \"\$MUSIC/CALL_5550101_1700000000000.m4a\"", "CallModule.getRecordings"))
    }

    @Test
    fun recordingWithoutTheMicrophoneRejects() {
        assertEquals(listOf("service stopped com.privilio.VoiceCommandService", "reject PERMISSION_DENIED RECORD_AUDIO permission not granted."),
            run("CallModule.startRecording \"5550101\""))
        assertEquals(listOf("resolve {\"filePath\":\"\"}"), run("CallModule.stopRecording"))
    }

    @Test
    fun anEmptyNumberRecordsAsUnknownFromTheFirstSource() {
        run("grant RECORD_AUDIO", "CallModule.startRecording \"\"")
        // The recorder field is read by reflection so its shadow's source, state and output path
        // can be checked.
        val recorder = shadowOf(ReflectionHelpers.getField<MediaRecorder>(CallModule.instanceReference!!, "mediaRecorder"))
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder.audioSource)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        // An empty number is named Unknown in the file name.
        assertTrue(File(recorder.outputPath).name.matches(Regex("CALL_Unknown_\\d+\\.m4a")))
    }

    @Test
    fun recordingsAreListedByNameAndFallBackToTheFileTime() {
        run("file CALL_5550102_2000.wav x", "file CALL_5550101_1000.m4a x", "file CALL_5550101_3000.m4a x", "file CALL_old.m4a x", "file notes.txt x")
        val listed = run("CallModule.getRecordings")[0]
        // Only CALL_ files are listed, in descending order of file name; notes.txt is not listed,
        // and the .wav file is.
        assertEquals(listOf("CALL_old.m4a", "CALL_5550102_2000.wav", "CALL_5550101_3000.m4a", "CALL_5550101_1000.m4a"),
            Regex("\"id\":\"([^\"]+)\"").findAll(listed).map { it.groupValues[1] }.toList())
        // For a name without a number and time, the text after CALL_ becomes the number and the
        // file's modification time becomes the timestamp.
        assertTrue(listed.contains("\"number\":\"old\",\"timestamp\":\"${File(music, "CALL_old.m4a").lastModified()}\""))
    }

    @Test
    fun missingFilesReject() {
        // Each call rejects with its own code; download and share pass on the underlying
        // exception's text.
        assertEquals(listOf("reject FILE_NOT_FOUND File does not exist", "reject DOWNLOAD_ERROR /nope.m4a: The source file doesn't exist.",
            "reject SHARE_ERROR Failed to find configured root that contains /nope.m4a"),
            run("CallModule.getAudioBase64 \"/nope.m4a\"", "CallModule.downloadRecording \"/nope.m4a\"", "CallModule.shareRecording \"/nope.m4a\""))
        // Only the code is checked for playback, as the rest of the message comes from the player.
        assertTrue(run("CallModule.playRecording \"/nope.m4a\"")[0].startsWith("reject PLAYBACK_ERROR"))
    }
}
