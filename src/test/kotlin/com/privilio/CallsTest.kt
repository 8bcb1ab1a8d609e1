/*
 * Drives calls through the phone script and checks what CallModule and the in-call service report.
 * Each run returns, in order, the promise outcome and the side effects the script records, such as
 * Telecom requests, notifications and started activities. Call states are Call state integers: 2
 * ringing, 4 active, 7 disconnected.
 */
package com.privilio

import android.app.role.RoleManager
import android.media.AudioManager
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 5 to 10: incoming and ongoing calls, their controls, outgoing calls, the dialer role. */
class CallsTest : PhoneCase() {
    private val audio get() = app.getSystemService(AudioManager::class.java)

    @Test
    fun incomingCallIsReportedUntilItEnds() {
        // A sim line gives slot, subscription id, carrier and number; subscription 7 is what
        // getOngoingCallSubId then reports for the ringing call.
        run("grant READ_PHONE_STATE", "sim 0 7 Acme +15550001")
        // Ringing posts notification 102, the in-call service's id, with the caller's number as
        // its text.
        assertEquals(listOf("notification posted 102 Incoming call: +15550101"), run("ring +15550101"))
        assertEquals(listOf("resolve 2"), run("CallModule.getCurrentCallState"))
        assertEquals(listOf("resolve \"+15550101\""), run("CallModule.checkOngoingCall"))
        assertEquals(listOf("resolve 7"), run("CallModule.getOngoingCallSubId"))
        assertEquals(listOf("notification cancelled 102 Incoming call: +15550101"), run("state ACTIVE"))
        run("state DISCONNECTED")
        // After disconnection each query falls back to an empty value: -1 for state and
        // subscription, and an empty number.
        assertEquals(listOf("resolve -1", "resolve \"\"", "resolve -1"),
            run("CallModule.getCurrentCallState", "CallModule.checkOngoingCall", "CallModule.getOngoingCallSubId"))
        assertEquals(listOf("{\"number\":\"+15550101\",\"state\":2}"), events("onCallAdded"))
        // Each state change after the add is reported once, first active (4), then disconnected
        // (7); the removal event carries the final state 7.
        assertEquals(listOf("{\"number\":\"+15550101\",\"state\":4}", "{\"number\":\"+15550101\",\"state\":7}"), events("onCallStateChanged"))
        assertEquals(listOf("{\"number\":\"+15550101\",\"state\":7}"), events("onCallRemoved"))
    }

    @Test
    fun primaryCallIsTheRingingOneThenTheActiveOne() {
        run("dial 5550101", "state ACTIVE", "ring 5550102")
        // With one active and one ringing call, the ringing call is the one reported, with state 2
        // and its number.
        assertEquals(listOf("resolve 2", "resolve \"5550102\""), run("CallModule.getCurrentCallState", "CallModule.checkOngoingCall"))
        run("state DISCONNECTED")
        // Once the ringing call ends, the remaining active call is reported with state 4.
        assertEquals(listOf("resolve 4", "resolve \"5550101\""), run("CallModule.getCurrentCallState", "CallModule.checkOngoingCall"))
    }

    @Test
    fun endingTheCurrentCallResumesTheOnlyHeldOne() {
        run("dial 5550101", "state HOLDING", "dial 5550102", "state ACTIVE")
        // Ending the active call while call1 is held makes the module ask Telecom to unhold call1.
        assertEquals(listOf("telecom unholdCall call1"), run("state DISCONNECTED"))
    }

    @Test
    fun answerRejectAndHangUp() {
        run("dial 5550101", "state ACTIVE", "ring 5550102")
        // The active call cannot hold (no CAPABILITY_HOLD), so it stays active.
        assertEquals(listOf("telecom answerCall call2 0", "resolve \"Answered\""), run("CallModule.answerCall"))
        // Rejecting targets the ringing call2 with no text message; answerCall above passes video
        // state 0.
        assertEquals(listOf("telecom rejectCall call2 false null", "resolve \"Rejected\""), run("CallModule.rejectCall"))
        // Hanging up ends the active call before the ringing one.
        assertEquals(listOf("telecom disconnectCall call1"), run("CallModule.hangUpCall"))
        run("state DISCONNECTED", "state DISCONNECTED")
        // hangUpCall settles no promise in either case, and with both calls disconnected it sends
        // no Telecom request.
        assertEquals(emptyList<String>(), run("CallModule.hangUpCall"))
    }

    @Test
    fun rejectingAnAnsweredCallDisconnectsIt() {
        run("ring 5550101", "state ACTIVE")
        // Once answered, the call no longer rings, so rejectCall disconnects it instead of
        // rejecting.
        assertEquals(listOf("telecom disconnectCall call1", "resolve \"Rejected\""), run("CallModule.rejectCall"))
    }

    @Test
    fun silenceRingerMutesTheRingForFiveSeconds() {
        // A non-zero ring volume is set so the later restore to 5 can be checked.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        run("ring 5550101")
        assertEquals(listOf("notification cancelled 102 Incoming call: 5550101"), run("CallModule.silenceRinger"))
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING))
        run("state ACTIVE")
        // Advancing the main looper by five seconds brings the ring volume back from mute to 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING))
    }

    @Test
    fun inCallAudio() {
        run("dial 5550101", "state ACTIVE")
        // Each audio change is followed by the call audio state the script reports: mute flag,
        // then route.
        assertEquals(listOf("resolve \"Mute updated\"", "mute true, audio route EARPIECE"), run("CallModule.setMuted true"))
        assertTrue(audio.isMicrophoneMute)
        assertEquals(listOf("resolve \"Speaker updated\"", "mute true, audio route SPEAKER"), run("CallModule.setSpeakerphone true"))
        assertTrue(audio.isSpeakerphoneOn)
        // The name "Bluetooth" selects BLUETOOTH, and the unknown name "car" on the next line ends
        // on EARPIECE.
        assertEquals(listOf("resolve \"Routed\"", "mute true, audio route BLUETOOTH"), run("CallModule.setAudioRoute \"Bluetooth\""))
        assertEquals(listOf("resolve \"Routed\"", "mute true, audio route EARPIECE"), run("CallModule.setAudioRoute \"car\""))
        // Before a route mask is set the call offers earpiece and speaker; the mask of speaker
        // plus wired headset changes the list to those two.
        assertEquals(listOf("resolve [\"EARPIECE\",\"SPEAKER\"]"), run("CallModule.getAvailableAudioRoutes"))
        shadowOf(phone.inCall).setSupportedRouteMask(CallAudioState.ROUTE_SPEAKER or CallAudioState.ROUTE_WIRED_HEADSET)
        assertEquals(listOf("resolve [\"SPEAKER\",\"WIRED_HEADSET\"]"), run("CallModule.getAvailableAudioRoutes"))
        // Only the first character, 9, is played; the promise resolves before the tone is stopped,
        // and the # is never sent.
        assertEquals(listOf("telecom playDtmfTone call1 9", "resolve \"DTMF Sent\"", "telecom stopDtmfTone call1"), run("CallModule.sendDtmfTone \"9#\""))
        assertEquals(listOf("resolve \"DTMF Sent\""), run("CallModule.sendDtmfTone \"\""))
    }

    @Test
    fun holdSwapAndMergeSeveralCalls() {
        // With no calls, hold and unhold reject with their own error codes.
        assertEquals(listOf("reject HOLD_ERROR No active call to hold", "reject UNHOLD_ERROR No held call to unhold"),
            run("CallModule.holdCall", "CallModule.unholdCall"))
        run("dial 5550101", "state ACTIVE")
        assertEquals(listOf("telecom holdCall call1", "resolve \"Held\""), run("CallModule.holdCall"))
        run("state HOLDING", "dial 5550102", "state ACTIVE")
        assertEquals(listOf("telecom holdCall call2", "telecom unholdCall call1", "resolve \"Swapped\""), run("CallModule.swapCalls"))
        assertEquals(listOf("telecom conference call1 call2", "resolve \"Merge Requested\""), run("CallModule.mergeCalls"))
        // The script never moved call1 out of HOLDING after the swap, so unholdCall still finds it
        // held.
        assertEquals(listOf("telecom unholdCall call1", "resolve \"Unheld\""), run("CallModule.unholdCall"))
    }

    @Test
    fun makeCallPicksTheSimOfTheSlot() {
        // A number without digits counts as empty and rejects before any permission check, even
        // with CALL_PHONE not granted.
        assertEquals(listOf("reject CALL_ERROR Phone number is empty."), run("CallModule.makeCall \"call me\", 0, false"))
        val denied = run("CallModule.makeCall \"5550101\", 0, false")
        // The promise rejects and a permission request starts, which also asks for
        // READ_PHONE_NUMBERS, a permission the message does not name.
        assertEquals("reject PERMISSION_DENIED CALL_PHONE and READ_PHONE_STATE permissions are required to place outgoing calls.", denied[0])
        assertTrue(denied[1].startsWith("activity started android.content.pm.action.REQUEST_PERMISSIONS"))
        assertTrue(denied[1].contains("[android.permission.CALL_PHONE,android.permission.READ_PHONE_STATE,android.permission.READ_PHONE_NUMBERS]"))
        run("grant CALL_PHONE READ_PHONE_STATE")
        // With no SIMs set up and slot -1, the call goes out with a null account and keeps the *
        // and # in the number.
        assertEquals(listOf("resolve \"Calling...\"", "call placed *123#5 account null"), run("CallModule.makeCall \"*123#5\", -1, false"))
        run("sim 0 11 Acme +15550001", "sim 1 22 Beta +15550002")
        // Slot 1.9 is truncated to slot 1, which picks subscription 22, and the dashes are
        // stripped from the number.
        assertEquals(listOf("resolve \"Calling...\"", "call placed 5550101 account 22"), run("CallModule.makeCall \"555-0101\", 1.9, false"))
        // No SIM in slot 5, and no account at that index: the first SIM account.
        assertEquals(listOf("resolve \"Calling...\"", "call placed 5550101 account 11"), run("CallModule.makeCall \"5550101\", 5, false"))
        // Where the platform can't tell an account's subscription, the id must equal it: slot 2
        // is subscription 2, not the account "22" that contains a 2.
        run("sim 2 2 Gamma +15550003")
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        app.getSystemService(TelecomManager::class.java).callCapablePhoneAccounts
            .forEach { telephony.setPhoneAccountHandleSubscriptionId(it, SubscriptionManager.INVALID_SUBSCRIPTION_ID) }
        assertEquals(listOf("resolve \"Calling...\"", "call placed 5550101 account 2"), run("CallModule.makeCall \"5550101\", 2, false"))
        // When Telecom refuses, the same number and account go out as ACTION_CALL.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallPhonePermission(false)
        // The ACTION_CALL fallback carries the slot 1 account, id 22, as its PHONE_ACCOUNT_HANDLE
        // extra.
        assertEquals(listOf("resolve \"Calling...\"", "activity started android.intent.action.CALL tel:5550101 android.telecom.extra.PHONE_ACCOUNT_HANDLE=" +
            "ComponentInfo{com.android.phone/com.android.services.telephony.TelephonyConnectionService}, 22, UserHandle{0}"),
            run("CallModule.makeCall \"5550101\", 1, false"))
    }

    @Test
    fun requestDefaultDialerAsksForTheRoleOnce() {
        // Without the dialer role the module starts the role request and resolves with the modern
        // path's message.
        assertEquals(listOf("resolve \"Requested Modern\"",
            "activity started android.app.role.action.REQUEST_ROLE package org.robolectric.permissioncontroller android.intent.extra.ROLE_NAME=android.app.role.DIALER"),
            run("CallModule.requestDefaultDialer"))
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        assertEquals(listOf("resolve \"Already Default\""), run("CallModule.requestDefaultDialer"))
    }
}
