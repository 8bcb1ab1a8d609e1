/*
 * Tracks Telecom calls in a process-wide singleton and exposes call controls to a React Native
 * layer: answer, reject, hang up, hold, swap, merge, DTMF, mute, audio routing and placing
 * outgoing calls. The shared state is inCallService, reactContext, currentCall and the allCalls
 * list, which addCall and removeCall keep updated. Most actions that pick "the" call go through
 * getPrimaryCall, which prunes disconnected calls and then prefers ringing, then
 * outgoing-in-progress, then active, then held calls. Many actions are posted to the main looper
 * and return before they run, while hangUpCall, holdCall, unholdCall, makeCall and
 * getAvailableAudioRoutes run on the caller's thread. Audio changes are re-applied after short
 * delays.
 */
package com.privilio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.CopyOnWriteArrayList

object CallManager {
    /**
     * Runnables posted here run on the main thread in post order, so a posted action never runs
     * before the caller returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var inCallService: MyInCallService? = null
    @Volatile
    var reactContext: ReactApplicationContext? = null
    @Volatile
    var currentCall: Call? = null

    /**
     * Iterating a CopyOnWriteArrayList reads a snapshot, so the firstOrNull scans here never throw
     * when another thread adds or removes a call. Insertion order is kept, and mergeCalls and
     * swapCalls rely on it for indices 0 and 1.
     */
    val allCalls = CopyOnWriteArrayList<Call>()

    /**
     * Does nothing while reactContext is null. Any exception from the bridge is printed and
     * swallowed, so callers never learn whether the event was delivered.
     */
    fun emitEvent(eventName: String, data: Any?) {
        try {
            reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, data)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Collects the disconnected calls first and removes them in one call, so the copy-on-write
     * array is rebuilt once rather than once per call.
     */
    private fun pruneDisconnectedCalls() {
        try {
            val disconnected = ArrayList<Call>()
            for (call in allCalls) {
                // Calls whose state can't be read are treated as disconnected.
                try {
                    if (call.state != Call.STATE_DISCONNECTED) continue
                } catch (_: Throwable) {
                }
                disconnected.add(call)
            }
            if (disconnected.isNotEmpty()) {
                allCalls.removeAll(disconnected.toSet())
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Ranks calls by state rather than by insertion order. For example, if the list holds an
     * active call added first and a ringing call added later, the ringing call is returned.
     * currentCall is used only when no listed call matches, and only if it is not disconnected or
     * disconnecting.
     */
    fun getPrimaryCall(): Call? {
        pruneDisconnectedCalls()
        return try {
            allCalls.firstOrNull { it.state == Call.STATE_RINGING }
                ?: allCalls.firstOrNull { it.state == Call.STATE_DIALING || it.state == Call.STATE_CONNECTING || it.state == Call.STATE_SELECT_PHONE_ACCOUNT }
                ?: allCalls.firstOrNull { it.state == Call.STATE_ACTIVE }
                ?: allCalls.firstOrNull { it.state == Call.STATE_HOLDING }
                ?: currentCall?.takeIf { it.state != Call.STATE_DISCONNECTED && it.state != Call.STATE_DISCONNECTING }
        } catch (t: Throwable) {
            // If reading a state throws, currentCall is returned without any state check.
            currentCall
        }
    }

    /**
     * Pruning first keeps stale entries from piling up. A call already in the list is not added
     * twice. currentCall always becomes the newest call, even when another call is ringing.
     */
    fun addCall(call: Call) {
        pruneDisconnectedCalls()
        if (!allCalls.contains(call)) {
            allCalls.add(call)
        }
        currentCall = call
    }

    /**
     * currentCall is recomputed only when the removed call was the current one, and removing any
     * other call leaves it unchanged.
     */
    fun removeCall(call: Call) {
        try {
            allCalls.remove(call)
        } catch (_: Throwable) {
        }
        pruneDisconnectedCalls()
        if (currentCall == call) {
            currentCall = getPrimaryCall()

            // If only a held call remains (nothing active or ringing), restore it.
            if (currentCall?.state == Call.STATE_HOLDING) {
                // States are read again here, so a call that turned active or ringing after
                // getPrimaryCall returned keeps the held call on hold. A dialing call is not
                // checked, but getPrimaryCall would already have ranked it above the held call.
                val hasAnotherActive = allCalls.any { it.state == Call.STATE_ACTIVE || it.state == Call.STATE_RINGING }
                if (!hasAnotherActive) {
                    try {
                        currentCall?.unhold()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Plain aliases with the same behaviour as addCall and removeCall.
     */
    fun onCallAdded(call: Call) = addCall(call)
    fun onCallRemoved(call: Call) = removeCall(call)

    fun maximizeCallVolume(context: Context? = reactContext) {
        // The context is chosen from the argument, then reactContext, then the in-call service. If
        // all three are null, the method returns without doing anything.
        val target = context ?: reactContext ?: inCallService ?: return
        try {
            val audioManager = target.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                // Unmute the voice call stream.
                try {
                    // A failed unmute is ignored so that the volume is still set below. Flag 0
                    // means no volume UI is shown.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_UNMUTE, 0)
                } catch (_: Throwable) {
                }
                // Force in-call volume to max.
                val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                // A stream reporting a maximum of 0 is left untouched.
                if (maxVol > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun scheduleMaximizeCallVolume() {
        // Apply now and again after short delays.
        maximizeCallVolume()
        // Volume is applied at 0, 150 and 400 ms. Each call to this method queues its own two
        // delayed runs, so repeated calls stack up.
        mainHandler.postDelayed({ maximizeCallVolume() }, 150)
        mainHandler.postDelayed({ maximizeCallVolume() }, 400)
    }

    fun answerCall(startInSpeaker: Boolean = false) {
        mainHandler.post {
            try {
                // Stop any active TTS prompt when the user answers.
                CallModule.stopActiveTts()

                // A ringing call wins. Otherwise the primary call is used, which may be an already
                // active call, and answer() is still sent to it.
                val ringingOrIncoming = allCalls.firstOrNull { it.state == Call.STATE_RINGING }
                val incomingCall = ringingOrIncoming ?: getPrimaryCall() ?: currentCall
                if (incomingCall != null) {
                    // The other active call is held only if it reports CAPABILITY_HOLD. Otherwise
                    // it stays active while the new call is answered.
                    val activeCall = allCalls.firstOrNull { it != incomingCall && it.state == Call.STATE_ACTIVE }
                    if (activeCall != null) {
                        try {
                            if (activeCall.details.can(Call.Details.CAPABILITY_HOLD)) {
                                activeCall.hold()
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                    currentCall = incomingCall
                    // currentCall is set before answering, so removeCall and the DTMF fallback
                    // already see the answered call.
                    incomingCall.answer(VideoProfile.STATE_AUDIO_ONLY)
                    // The speaker route is applied at 0, 300, 750 and 1200 ms. Each
                    // setSpeakerphone run also schedules its own volume boosts, which is why the
                    // return skips the boost below.
                    if (startInSpeaker) {
                        // Start on speaker immediately.
                        setSpeakerphone(true)
                        // Re-apply the speaker route a few times.
                        mainHandler.postDelayed({ setSpeakerphone(true) }, 300)
                        mainHandler.postDelayed({ setSpeakerphone(true) }, 750)
                        mainHandler.postDelayed({ setSpeakerphone(true) }, 1200)
                        // This returns only from the posted lambda, not from answerCall.
                        return@post
                    }
                    scheduleMaximizeCallVolume()
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun rejectCall() {
        mainHandler.post {
            try {
                CallModule.stopActiveTts()
                val incomingCall = allCalls.firstOrNull { it.state == Call.STATE_RINGING } ?: getPrimaryCall() ?: currentCall
                // A ringing call is rejected with no text message. Any other state, such as active
                // or dialing, is disconnected, so this also ends a call that is already in
                // progress.
                incomingCall?.let { if (it.state == Call.STATE_RINGING) it.reject(false, null) else it.disconnect() }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun hangUpCall(): Boolean {
        pruneDisconnectedCalls()
        CallModule.stopActiveTts()
        // Active and outgoing calls are preferred over ringing ones. With one active call and one
        // ringing call, the active call is ended and the ringing call keeps ringing.
        val active = allCalls.firstOrNull {
            it.state == Call.STATE_ACTIVE || it.state == Call.STATE_DIALING || it.state == Call.STATE_CONNECTING || it.state == Call.STATE_SELECT_PHONE_ACCOUNT
        } ?: getPrimaryCall() ?: currentCall ?: return false
        // true means the reject or disconnect request was sent without throwing, not that the call
        // has ended. false is returned when no call is found or the request throws.
        return try {
            if (active.state == Call.STATE_RINGING) active.reject(false, null) else active.disconnect()
            true
        } catch (t: Throwable) {
            t.printStackTrace()
            false
        }
    }

    fun silenceRinger(context: Context? = reactContext) {
        // Each of the steps below has its own try block, so a failure in one step does not stop
        // the others.
        val target = context ?: reactContext ?: inCallService ?: return
        try {
            // Stop any active TTS prompt.
            CallModule.stopActiveTts()
        } catch (_: Throwable) { }

        // Telecom-level silence (best-effort)
        try {
            val telecomManager = target.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            telecomManager?.silenceRinger()
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Stop the call notification.
        try {
            MyInCallService.stopCallNotification(target)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Temporarily mute the ringer stream.
        try {
            val audioManager = target.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                // The level is captured before muting. A previous level of 0 schedules no restore,
                // so the stream is left muted.
                val previous = audioManager.getStreamVolume(AudioManager.STREAM_RING)
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
                // Restore after 5 seconds.
                if (previous > 0) {
                    // The check runs once after 5000 ms. If the primary call is still ringing
                    // then, no later restore is scheduled.
                    mainHandler.postDelayed({
                        try {
                            // Leave it muted while the primary call is still ringing.
                            val stillRinging = getPrimaryCall()?.state == Call.STATE_RINGING
                            if (!stillRinging) {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
                                audioManager.setStreamVolume(AudioManager.STREAM_RING, previous, 0)
                            }
                        } catch (_: Throwable) { }
                    }, 5000)
                }
            }
        } catch (_: Throwable) { }
    }


    /**
     * Remove any PhoneAccounts registered for this package.
     *
     * Does nothing without READ_PHONE_STATE.
     */
    fun cleanupOwnPhoneAccounts(context: Context) {
        try {
            // Returns quietly when the Telecom service is missing. Only handles whose component
            // package equals this app's package are unregistered.
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val hasReadPhoneState = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            if (!hasReadPhoneState) return
            // A null result is treated as an empty list, so the loop simply does nothing.
            val accounts = telecomManager.getCallCapablePhoneAccounts() ?: emptyList()
            for (handle in accounts) {
                if (handle.componentName.packageName == context.packageName) {
                    telecomManager.unregisterPhoneAccount(handle)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Find the PhoneAccountHandle that corresponds to a SIM slot index.
     * - slotIndex: 0..(count-1)
     * - If handle can't be resolved, we fall back to default outgoing account.
     */
    private fun resolveSimPhoneAccountHandle(context: Context, telecomManager: TelecomManager, simSlotIndex: Int): PhoneAccountHandle? {
        // Returns null without READ_PHONE_STATE, and in that case makeCall sends no account handle
        // at all.
        val hasReadPhoneState = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        if (!hasReadPhoneState) return null

        try {
            val accounts = telecomManager.getCallCapablePhoneAccounts() ?: emptyList()

            // Filter to accounts that look like actual cellular calling accounts and are not ours.
            val callable = ArrayList<PhoneAccountHandle>()
            for (h in accounts) {
                // Accounts owned by this app are skipped, so the result is never one of its own
                // handles.
                if (h.componentName.packageName == context.packageName) continue
                val acct = try { telecomManager.getPhoneAccount(h) } catch (_: Throwable) { null }
                // The bit test is non-zero only when the account declares
                // CAPABILITY_SIM_SUBSCRIPTION. An account that fails to load counts as false.
                val isSimSubscription = acct?.let { (it.capabilities and PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) != 0 } ?: false
                val supportsTel = acct?.supportsUriScheme(PhoneAccount.SCHEME_TEL) ?: false

                // Keep SIM-backed accounts that support tel: URIs.
                if (acct != null) {
                    if (isSimSubscription && supportsTel) {
                        callable.add(h)
                    }
                    // An account that loaded decides its own fate here, so the component-name
                    // check below applies only to accounts that could not be loaded.
                    continue
                }

                // If we couldn't load the account, keep only common cellular components.
                if (h.componentName.packageName == "com.android.phone" || h.componentName.className.contains("TelephonyConnectionService")) {
                    callable.add(h)
                }
            }

            // A negative slot, including the default -1, skips slot matching and goes straight to
            // the default account.
            if (simSlotIndex >= 0) {
                // Map slot -> subscriptionId.
                val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                val subInfo = sm?.getActiveSubscriptionInfoForSimSlotIndex(simSlotIndex)
                val targetSubId = subInfo?.subscriptionId

                // Try to match by telephony subscriptionId (API 30+).
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // Three strategies are tried in order: matching the subscription id through
                // TelephonyManager, then matching the handle id, then taking the handle at the
                // slot's index. The first strategy needs API 30 and both services.
                if (targetSubId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tm != null) {
                    val matched = callable.firstOrNull { h ->
                        try {
                            tm.getSubscriptionId(h) == targetSubId
                        } catch (_: Throwable) {
                            false
                        }
                    }
                    if (matched != null) return matched
                }

                // Match a PhoneAccountHandle.id that equals the subscriptionId or contains the ICCID.
                if (targetSubId != null) {
                    val matched = callable.firstOrNull { h ->
                        val id = h.id ?: ""
                        val iccid = try { subInfo?.iccId } catch (_: Throwable) { null }
                        // For example, with subscription id 3, a handle whose id is "3" matches.
                        // An empty ICCID is skipped because every id contains an empty string and
                        // would otherwise match.
                        id == targetSubId.toString() || (iccid != null && iccid.isNotEmpty() && id.contains(iccid))
                    }
                    if (matched != null) return matched
                }

                // Fall back to indexing into the callable list.
                if (simSlotIndex < callable.size) {
                    return callable[simSlotIndex]
                }
            }

            // Default outgoing fallback.
            val def = telecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL)
            // The default outgoing account is skipped if it belongs to this app, since that would
            // route the call back to it.
            if (def != null && def.componentName.packageName != context.packageName) return def

            // Returns null when no callable account was found.
            return callable.firstOrNull()
        } catch (t: Throwable) {
            t.printStackTrace()
            return null
        }
    }

    @Throws(Exception::class)
    fun makeCall(phoneNumber: String, simSlotIndex: Int = -1, isVoip: Boolean = false) {
        // Both checks throw to the caller before any account cleanup or dialing happens.
        val context = reactContext ?: throw IllegalStateException("ReactContext is null")
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Missing android.permission.CALL_PHONE runtime permission")
        }

        // Remove our own phone accounts before resolving a handle.
        cleanupOwnPhoneAccounts(context)

        // This cast sits outside any try block, so a missing Telecom service throws straight to
        // the caller.
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        // The number goes in as the scheme-specific part, and Uri.fromParts encodes reserved
        // characters such as '#'.
        val uri = Uri.fromParts("tel", phoneNumber, null)
        val extras = Bundle()

        // Attempt to use selected SIM as an outgoing PhoneAccountHandle.
        val handle = resolveSimPhoneAccountHandle(context, telecomManager, simSlotIndex)
        if (handle != null) {
            // With no handle, the extras stay empty and Telecom picks the account itself.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
        }

        try {
            // Any throwable from placeCall switches to an ACTION_CALL intent. Failures of
            // startActivity are not caught and reach the caller.
            telecomManager.placeCall(uri, extras)
        } catch (t: Throwable) {
            // Fallback: dial via an ACTION_CALL intent.
            val intent = Intent(Intent.ACTION_CALL, uri).apply {
                // NEW_TASK is needed because the activity is started from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (handle != null) {
                    putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                }
            }
            context.startActivity(intent)
        }
    }

    fun setMuted(isMuted: Boolean) {
        mainHandler.post {
            try {
                // Both paths run whatever the first one does, so mute is set through Telecom and
                // through the AudioManager.
                inCallService?.setMuted(isMuted)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // AudioManager fallback
            try {
                val context = reactContext
                val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audioManager != null) {
                    @Suppress("DEPRECATION")
                    audioManager.isMicrophoneMute = isMuted
                }
            } catch (_: Throwable) {
            }
        }
    }

    fun setSpeakerphone(isSpeaker: Boolean) {
        mainHandler.post {
            // false means the earpiece, so turning the speaker off never picks Bluetooth or a
            // wired headset.
            val route = if (isSpeaker) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE
            try {
                inCallService?.setAudioRoute(route)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // AudioManager fallback for the speakerphone toggle.
            try {
                // Falls back to the in-call service as the context when React is not attached.
                val context = reactContext ?: inCallService
                val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audioManager != null) {
                    // Android 12+: select the communication device explicitly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (isSpeaker) {
                            val speaker = audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                            if (speaker != null) audioManager.setCommunicationDevice(speaker)
                        } else {
                            // Prefer earpiece when available.
                            val earpiece = audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                            if (earpiece != null) {
                                audioManager.setCommunicationDevice(earpiece)
                            } else {
                                // With no earpiece, clearing the chosen device returns routing to
                                // the system default.
                                audioManager.clearCommunicationDevice()
                            }
                        }
                    }

                    // Legacy/Compat fallback
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = isSpeaker
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // Every speaker toggle also boosts the in-call volume three times.
            scheduleMaximizeCallVolume()
        }
    }

    fun playDtmfTone(digit: Char) {
        mainHandler.post {
            // Prefer an ACTIVE call if present; otherwise fall back.
            val call = allCalls.firstOrNull { it.state == Call.STATE_ACTIVE } ?: currentCall ?: return@post
            try {
                call.playDtmfTone(digit)
                // Stop the tone after 150 ms.
                mainHandler.postDelayed({
                    try {
                        call.stopDtmfTone()
                    } catch (_: Throwable) {
                    }
                }, 150)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun mergeCalls() {
        mainHandler.post {
            // Conferences the first two calls in insertion order, whatever their states.
            if (allCalls.size >= 2) {
                val c1 = allCalls[0]
                val c2 = allCalls[1]
                try {
                    c1.conference(c2)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    @Throws(Exception::class)
    fun holdCall() {
        // Runs on the caller's thread. It throws only when no call exists at all. A call that is
        // found but not active is left alone with no error, and exceptions from hold() reach the
        // caller.
        val activeCall = allCalls.firstOrNull { it.state == Call.STATE_ACTIVE } ?: currentCall
        if (activeCall != null) {
            if (activeCall.state == Call.STATE_ACTIVE) {
                activeCall.hold()
            }
        } else {
            throw Exception("No active call to hold")
        }
    }

    @Throws(Exception::class)
    fun unholdCall() {
        // Works the same way as holdCall, for a held call. A found call that is not held is
        // silently ignored.
        val heldCall = allCalls.firstOrNull { it.state == Call.STATE_HOLDING } ?: currentCall
        if (heldCall != null) {
            if (heldCall.state == Call.STATE_HOLDING) {
                heldCall.unhold()
            }
        } else {
            throw Exception("No held call to unhold")
        }
    }

    fun swapCalls() {
        mainHandler.post {
            try {
                val activeCall = allCalls.firstOrNull { it.state == Call.STATE_ACTIVE }
                val heldCall = allCalls.firstOrNull { it.state == Call.STATE_HOLDING }
                // Prefers a real active/held pair. Otherwise it holds the first call and unholds
                // the second by insertion order, and currentCall always becomes the call that was
                // unheld.
                if (activeCall != null && heldCall != null) {
                    activeCall.hold()
                    heldCall.unhold()
                    currentCall = heldCall
                } else if (allCalls.size >= 2) {
                    allCalls[0].hold()
                    allCalls[1].unhold()
                    currentCall = allCalls[1]
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun setAudioRoute(routeType: String) {
        mainHandler.post {
            // Matching ignores case, so "speaker" maps to SPEAKER. Any unknown string maps to the
            // earpiece.
            val route = when (routeType.uppercase()) {
                "SPEAKER" -> CallAudioState.ROUTE_SPEAKER
                "BLUETOOTH" -> CallAudioState.ROUTE_BLUETOOTH
                "WIRED_HEADSET" -> CallAudioState.ROUTE_WIRED_HEADSET
                else -> CallAudioState.ROUTE_EARPIECE
            }
            try {
                inCallService?.setAudioRoute(route)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // Reuse the fallback logic from setSpeakerphone for speaker and earpiece routes
            if (route == CallAudioState.ROUTE_SPEAKER) {
                setSpeakerphone(true)
            } else if (route == CallAudioState.ROUTE_EARPIECE) {
                setSpeakerphone(false)
            } else {
                scheduleMaximizeCallVolume()
            }
        }
    }

    fun getAvailableAudioRoutes(): List<String> {
        val state = inCallService?.callAudioState
        // Without an in-call service the mask is 0, so no route bits match.
        val supportedMask = state?.supportedRouteMask ?: 0
        val routes = mutableListOf<String>()
        // Routes are always listed in this fixed order. For example, a mask with the earpiece and
        // speaker bits set yields ["EARPIECE", "SPEAKER"].
        if ((supportedMask and CallAudioState.ROUTE_EARPIECE) != 0) routes.add("EARPIECE")
        if ((supportedMask and CallAudioState.ROUTE_SPEAKER) != 0) routes.add("SPEAKER")
        if ((supportedMask and CallAudioState.ROUTE_BLUETOOTH) != 0) routes.add("BLUETOOTH")
        if ((supportedMask and CallAudioState.ROUTE_WIRED_HEADSET) != 0) routes.add("WIRED_HEADSET")

        // Fallback when no routes are reported
        if (routes.isEmpty()) {
            // An empty mask yields earpiece and speaker, so the caller always gets at least two
            // routes.
            routes.add("EARPIECE")
            routes.add("SPEAKER")
        }
        return routes
    }
}
