/*
 * Checks how the voice service turns recognised speech into call actions, forwarded JS events, app
 * launches and contact matches. Each test grants the needed permissions with listen, sets up a
 * call or contacts, and then feeds "hear" lines (final results) or "partial" lines, whose
 * alternatives are separated by "|". The assertions compare the lines that run returns, or the
 * payloads that events returns for a given event name. Because settle lets one second pass after
 * each line, the script lines are one second apart, and the cooldown tests rely on that spacing.
 */
package com.privilio

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 3: voice commands heard by VoiceCommandService, and the rules they rest on. */
class VoiceCommandsTest : PhoneCase() {
    /**
     * Grants the microphone, call, phone-state and contacts permissions in one grant line; that
     * line also resumes the activity, which starts the voice service.
     */
    private fun listen() = run("grant RECORD_AUDIO CALL_PHONE READ_PHONE_STATE READ_CONTACTS")

    /**
     * Inserts one phones row per pair through the app's content resolver, with the name in
     * display_name and the number in data1.
     */
    private fun contacts(vararg rows: Pair<String, String>) = rows.forEach { (name, number) ->
        app.contentResolver.insert(Uri.parse("content://com.android.contacts/data/phones"),
            ContentValues().apply { put("display_name", name); put("data1", number) })
    }

    /**
     * Keeps the order that findMatchingContacts returns and rounds each score to two decimals, for
     * example 0.9449 becomes "0.94".
     */
    private fun scores(spoken: String) = VoiceCommandService.findMatchingContacts(app, spoken).map { "${it.name} ${"%.2f".format(it.score)}" }

    @Test
    fun answerOnSpeakerByVoice() {
        listen()
        run("ring 5550101")
        // The answer is passed to the in-call adapter with video state 0, which is audio-only, and
        // then the route switches to speaker. The forwarded text is the normalised phrase, not the
        // spoken one.
        assertEquals(listOf("telecom answerCall call1 0", "mute false, audio route SPEAKER"), run("hear answer on speaker"))
        assertEquals(listOf("true"), events("onSpeakerChanged"))
        assertEquals("\"pick call in speaker\"", events("onVoiceCommand").last())
    }

    @Test
    fun speakerMuteAndHangUpDuringACall() {
        listen()
        run("dial 5550101", "state ACTIVE")
        // Both alternatives are given, and the event at the end of the test shows "speaker on" as
        // the one reported.
        assertEquals(listOf("mute false, audio route SPEAKER"), run("hear turn on the loudspeaker | speaker on"))
        assertEquals(listOf("mute false, audio route EARPIECE"), run("hear speaker off"))
        assertEquals(listOf("mute true, audio route EARPIECE"), run("hear mute"))
        assertEquals(listOf("mute false, audio route EARPIECE"), run("hear unmute"))
        assertEquals(listOf("telecom disconnectCall call1"), run("hear hang up"))
        assertEquals(listOf("\"speaker on\"", "\"speaker off\"", "\"mute\"", "\"unmute\"", "\"hang up\""), events("onVoiceCommand"))
    }

    @Test
    fun ringingCallIsSilencedRejectedOrAnswered() {
        listen()
        run("ring 5550101")
        // While a call rings, "mute" only cancels the incoming-call notification and leaves the
        // audio state unchanged.
        assertEquals(listOf("notification cancelled 102 Incoming call: 5550101"), run("hear mute"))
        assertEquals(listOf("telecom rejectCall call1 false null"), run("hear decline it"))
        // On partial results only a whole short phrase answers; "pick up in" may still become
        // "pick up in speaker".
        assertEquals(emptyList<String>(), run("partial pick up in"))
        // A complete short phrase on a partial result answers at once, and it is not emitted as a
        // partial event.
        assertEquals(listOf("telecom answerCall call1 0"), run("partial answer call"))
        assertEquals(listOf("\"pick up in\""), events("onVoicePartialCommand"))
    }

    @Test
    fun aRepeatedCommandWaitsForTheCooldown() {
        listen()
        run("ring 5550101")
        // Lines are a second apart: the second answer is within 1.5 s and is dropped.
        assertEquals(listOf("telecom answerCall call1 0"), run("hear answer"))
        assertEquals(emptyList<String>(), run("hear answer"))
        // This one passes because two seconds have gone by since the last executed answer. The
        // dropped repeat one second earlier did not restart the cooldown.
        assertEquals(listOf("telecom answerCall call1 0"), run("hear answer"))
    }

    @Test
    fun otherSpeechIsForwardedAndAppNamesAreNormalised() {
        listen()
        // A partial result that is not a call command is still forwarded as onVoiceCommand, after
        // normalisation.
        run("hear what is the weather | what's the weather", "partial close the pistol")
        assertEquals(listOf("\"what is the weather\"", "\"close distill\""), events("onVoiceCommand"))
        // Normalisation trims and lowercases the text and rewrites the app name. The next case
        // keeps "crystal" when "clear" follows it, while "distilled" becomes "distill".
        assertEquals("open distill", VoiceCommandService.normalizeSpokenText(" Open the Crystal "))
        assertEquals("crystal clear, distill", VoiceCommandService.normalizeSpokenText("Crystal clear, distilled"))
        // A launch phrase starts the app's own launcher activity.
        assertEquals(listOf("activity started android.intent.action.MAIN android.intent.category.LAUNCHER com.privilio/.MainActivity"), run("hear launch this still"))
    }

    @Test
    fun callByNumberOrByTheOnlyMatchingContact() {
        listen()
        contacts("Bob Stone" to "555-0202")
        // Digits must be more than half of the text for a number.
        run("hear call room 5")
        assertEquals("\"call room 5\"", events("onVoiceCommand").last())
        // Seven digits in eight characters count as a number. The space is dropped, and the
        // account is null because no SIM was added.
        assertEquals(listOf("call placed 5551234 account null"), run("hear call 555 1234"))
        // Another dial within 3.5 s is swallowed.
        assertEquals(emptyList<String>(), run("hear call bob", "hear call bob", "hear call bob"))
        // The three swallowed lines came 1, 2 and 3 s after the last dial, and this one comes
        // after 4 s. The dashes of 555-0202 are dropped.
        assertEquals(listOf("call placed 5550202 account null"), run("hear call bob"))
    }

    @Test
    fun severalMatchingContactsBringTheAppForward() {
        listen()
        contacts("Ann Lee" to "5550101", "Annie Hall" to "5550103")
        // Two contacts match "ann", so nothing is dialled. The launcher intent brings the app
        // forward and the text is forwarded.
        assertEquals(listOf("activity started android.intent.action.MAIN android.intent.category.LAUNCHER com.privilio/.MainActivity"), run("hear call ann"))
        assertEquals("\"call ann\"", events("onVoiceCommand").last())
    }

    @Test
    fun contactScoresAndTheirRelativeCutOff() {
        listen()
        contacts("John Smith" to "+1 555 010 0001", "John Smith" to "555 010 0001", "Johnny Appleseed" to "5550002",
            "Jon Snow" to "5550003", "Mary Jane" to "5550004", "Tiny" to "12")
        // Every spoken word present, one extra name word: 0.95 - 0.01. The same contact with and
        // without the country prefix appears once.
        assertEquals(listOf("John Smith 0.94", "Johnny Appleseed 0.85"), scores("john"))
        // An exact full-name match scores 1.00.
        assertEquals(listOf("John Smith 1.00"), scores("John Smith"))
        // Words run together still match the contact's joined name.
        assertEquals(listOf("Mary Jane 0.92"), scores("maryjane"))
        // John Smith's 0.73 passes the 0.68 floor but not the 0.78 cut-off under a 0.94.
        assertEquals(listOf("Jon Snow 0.94"), scores("jon"))
        // Edit distances: "jonsmyth" to "johnsmith" is 2 in 9 letters.
        assertEquals(listOf("John Smith 0.78"), scores("jon smyth"))
        // Input with no Latin letters or digits gives no match.
        assertEquals(emptyList<String>(), scores("水"))
        // Turning background voice off stops the service before the JS search runs.
        run("CallModule.setBackgroundVoiceEnabled false")
        // The JS search returns the same matches as JSON. The surviving duplicate keeps its
        // country prefix with the spaces removed, so "+1 555 010 0001" becomes "+15550100001".
        phone.run("CallModule.searchContactsByName \"john\"").let {
            assertEquals("resolve [{\"name\":\"John Smith\",\"number\":\"+15550100001\",\"score\":0.94},{\"name\":\"Johnny Appleseed\",\"number\":\"5550002\",\"score\":0.85}]", it[0])
        }
    }
}
