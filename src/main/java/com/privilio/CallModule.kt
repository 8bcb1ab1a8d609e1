/*
 * Bridges a React Native JavaScript layer to Android telephony, audio, contacts, SMS, blocking and
 * file storage. Most bridge methods settle a Promise once, with a string, a number or a bridge map
 * or array. Call control goes to CallManager and background voice listening goes to
 * VoiceCommandService; the other methods call platform services and content providers themselves.
 * Provider and file work runs on a shared cached thread pool, while activity, speech and
 * audio-focus work is posted to the main looper, and a few short calls run on the bridge thread
 * that invoked them. Recorder, player and speech-engine state sit in instance fields shared by
 * their start and stop methods, and companion fields expose the live instance to static callers.
 */
package com.privilio

import android.Manifest
import android.app.role.RoleManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Base64
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One instance per React context. Its constructor writes itself and its context into the companion
 * fields, so those fields always point at the newest instance.
 */
class CallModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * A cached pool gives each queued task an idle thread or a new one. Queries, file copies and
     * recording starts can therefore overlap, and two submitted calls have no guaranteed order.
     */
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Speech, audio-focus, clipboard and activity work is posted here so it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by attemptRecording and cleared by stopRecording, or by a failed attempt inside
     * startRecording; null means no recorder is held.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Lets startRecording refuse to build a second recorder while one is running; stopRecording
     * clears it.
     */
    private var isRecording = false
    /**
     * Path of the file the latest recording attempt targeted. stopRecording returns it and then
     * clears it.
     */
    private var lastRecordedFilePath: String? = null

    /**
     * Built lazily by the first speakOut and rebuilt after a speak error or a failed
     * initialization.
     */
    private var textToSpeech: TextToSpeech? = null
    /**
     * True only once the init callback reported success; speakOut speaks at once only when this
     * holds.
     */
    private var isTtsInitialized = false
    /**
     * True while the engine's init callback is pending, so overlapping speakOut calls don't
     * construct a second engine.
     */
    private var isTtsInitializing = false
    /**
     * Newest text requested before the engine was ready. The init callback speaks and clears it; a
     * later speakOut overwrites it and stopSpeaking clears it.
     */
    private var pendingTtsText: String? = null
    /**
     * Rate used when the pending text is finally spoken; 1.0 is the engine's normal rate.
     */
    private var pendingTtsSpeed: Double = 1.0

    // No-op listener used for TTS audio focus requests
    private var audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    }

    /**
     * Kept so abandonTtsAudioFocus can hand back exactly the request object it asked with on API
     * 26 and later.
     */
    private var audioFocusRequestOreo: AudioFocusRequest? = null

    /**
     * Single player for recording playback; killMediaPlayer releases any old one before a new one
     * is created.
     */
    private var mediaPlayer: MediaPlayer? = null

    init {
        // These writes publish this instance and its context for the companion helpers; a later
        // module instance replaces both.
        reactContextReference = reactContext
        instanceReference = this

        // Gives CallManager's static field this context before any bridge call can reach
        // CallManager.
        CallManager.reactContext = reactContext

        // Clean up our own stale PhoneAccounts off the main thread.
        ioExecutor.execute { CallManager.cleanupOwnPhoneAccounts(reactContext) }
    }

    /**
     * JS looks the module up under this name.
     */
    override fun getName() = "CallModule"

    companion object {
        /**
         * Request code that makeCall passes with its call-permission request.
         */
        private const val REQ_CALL_PERMISSIONS = 1001
        /**
         * Volatile so service threads see the instance written by the constructor; it stays null
         * until a module has been built.
         */
        @Volatile var instanceReference: CallModule? = null
        @Volatile var reactContextReference: ReactApplicationContext? = null

        /**
         * Emits through the newest context's device event emitter. A null context drops the event
         * silently, and emit failures are only printed.
         */
        fun emitVoiceEvent(eventName: String, params: Any?) {
            try {
                reactContextReference?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Static way to stop speech from outside a bridge call. It queues stopSpeaking on the main
         * thread and swallows any error, including when no instance exists yet.
         */
        fun stopActiveTts() {
            try { instanceReference?.stopSpeaking(null) } catch (e: Throwable) {}
        }
    }

    // --- Background voice controls ---
    @ReactMethod
    fun startListeningForCommands(promise: Promise) {
        // Checks run in this order: already running, mic permission, recognizer availability. Only
        // the last one rejects; the first two resolve with a status string, so JS can treat them
        // as non-errors.
        mainHandler.post {
            try {
                // Check if service is already brought up
                if (VoiceCommandService.isServiceRunning) {
                    promise.resolve("Already running"); return@post
                }

                // Check mic privilege before starting the service
                if (!VoiceCommandService.hasMicPermission(this.reactApplicationContext)) {
                    promise.resolve("Waiting for mic permission"); return@post
                }

                if (!SpeechRecognizer.isRecognitionAvailable(this.reactApplicationContext)) {
                    // JS listeners hear the UNAVAILABLE status even if they don't hold this
                    // promise.
                    emitVoiceEvent("onVoiceStatus", "UNAVAILABLE")
                    promise.reject("VOICE_ERR", "Speech recognition unavailable."); return@post
                }

                // Now, spin up the service
                val serviceIntent = Intent(this.reactApplicationContext, VoiceCommandService::class.java)
                // Resolving Started means the start was requested, not that listening has begun.
                this.reactApplicationContext.startService(serviceIntent)
                promise.resolve("Started")
            } catch (e: Throwable) {
                promise.reject("VOICE_ERR", e.message)
            }
        }
    }

    @ReactMethod
    fun stopListeningForCommands(promise: Promise? = null) {
        try {
            // Runs on the calling bridge thread rather than the main looper.
            VoiceCommandService.stopGracefully(this.reactApplicationContext)
            promise?.resolve("Stopped")
        } catch (e: Exception) { promise?.reject("STOP_ERR", e.message) }
    }

    @ReactMethod
    fun setBackgroundVoiceEnabled(enabled: Boolean) {
        try {
            // Persists the flag. Enabling only stores it and never starts the service; disabling
            // also stops a service that is running. Errors are swallowed because there is no
            // promise to report them.
            val prefs = this.reactApplicationContext.getSharedPreferences("distill_voice_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("bg_voice_enabled", enabled).apply()

            // If disabled, stop the running voice service
            if (!enabled && VoiceCommandService.isServiceRunning) {
                VoiceCommandService.stopGracefully(this.reactApplicationContext)
            }
        } catch (e: Exception) { }
    }

    // --- App foreground/background control ---
    @ReactMethod
    fun bringToFront(promise: Promise? = null) {
        mainHandler.post {
            try {
                val launchIntent = Intent(this.reactApplicationContext, MainActivity::class.java)
                launchIntent.action = Intent.ACTION_MAIN
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                // NEW_TASK is required because the start comes from the application context.
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking
                // another, and REORDER_TO_FRONT raises it if present.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                this.reactApplicationContext.startActivity(launchIntent)
                promise?.resolve("Opened")
            } catch (e: Exception) { promise?.reject("OPEN_ERR", e.message) }
        }
    }

    @ReactMethod
    fun minimizeApp(promise: Promise? = null) {
        mainHandler.post {
            try {
                // Fall back to the home screen if the task can't be moved to the back.
                val currentActivity = this.reactApplicationContext.currentActivity
                // moveTaskToBack(true) returns false when the task can't be moved. That case, a
                // missing activity or a finishing one all lead to launching the home screen
                // instead.
                if (currentActivity == null || currentActivity.isFinishing || !currentActivity.moveTaskToBack(true)) {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_HOME)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.reactApplicationContext.startActivity(intent)
                }
                promise?.resolve("Minimized")
            } catch (e: Exception) { promise?.reject("CLOSE_ERR", e.message) }
        }
    }

    // --- Text-to-speech ---
    private fun requestTtsAudioFocus() {
        // Asks for transient, duckable focus, so other audio is lowered rather than stopped.
        // Tagging speech with ringtone usage ties its loudness to ring volume instead of media
        // volume. The request's result is not checked, so speech goes ahead either way.
        val audioManager = this.reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()
            audioFocusRequestOreo = focusRequest
            audioManager.requestAudioFocus(focusRequest)
        } else {
            // Before API 26, focus is requested on the ring stream with the listener as its key;
            // the same listener is passed to abandon it.
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        }
    }

    /**
     * Called by the utterance callbacks and the error paths. On API 26 and later it does nothing
     * when no request is stored, and clearing the field means a repeated call finds nothing to
     * release.
     */
    internal fun abandonTtsAudioFocus() {
        val audioManager = this.reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequestOreo?.let { audioManager.abandonAudioFocusRequest(it) }
            audioFocusRequestOreo = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    /**
     * Three outcomes. A ready engine speaks at once and resolves Speaking. With no engine,
     * initialization starts and its callback settles the promise. An engine still initializing
     * only stores the text and resolves Queued. Example: speakOut(A) then speakOut(B) before init
     * completes leaves pendingTtsText = B, so only B is spoken; the first promise gets Speaking
     * and the second gets Queued.
     */
    @ReactMethod
    fun speakOut(text: String, speed: Double, promise: Promise? = null) {
        mainHandler.post {
            try {
                // Stored first so every branch, including a later init callback, sees the newest
                // text and speed.
                pendingTtsText = text
                pendingTtsSpeed = speed
                requestTtsAudioFocus()

                // Tell the voice service that TTS is speaking
                VoiceCommandService.updateTtsState(true)

                if (textToSpeech != null && isTtsInitialized) {
                    val voiceParams = Bundle().apply {
                        // The stream and full volume are given per utterance, matching the
                        // ringtone usage of the focus request.
                        putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_RING)
                        putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
                    }
                    textToSpeech?.setSpeechRate(speed.toFloat())
                    // QUEUE_FLUSH drops whatever is queued or playing, so a new announcement
                    // replaces the old one; the fixed utterance id comes back with onTtsDone.
                    val result = textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, voiceParams, "CALLER_ANNOUNCE")
                    if (result == TextToSpeech.ERROR) {
                        VoiceCommandService.updateTtsState(false)
                        // A failed speak discards the engine and falls through to the block below,
                        // which builds a fresh engine that speaks the pending text from its
                        // callback.
                        textToSpeech?.shutdown(); textToSpeech = null; isTtsInitialized = false; isTtsInitializing = false
                    } else {
                        // Cleared so a later init callback can't repeat text that was already
                        // spoken.
                        pendingTtsText = null
                        promise?.resolve("Speaking"); return@post
                    }
                }

                // Entered when no engine exists, either on the first call or after the error
                // branch above.
                if (textToSpeech == null && !isTtsInitializing) {
                    isTtsInitializing = true
                    // The callback runs after construction has returned, so it reaches the engine
                    // through the field rather than a local.
                    textToSpeech = TextToSpeech(this.reactApplicationContext) { status ->
                        isTtsInitializing = false
                        if (status == TextToSpeech.SUCCESS) {
                            isTtsInitialized = true
                            // Uses the device's default locale; whether that language is available
                            // is not checked.
                            textToSpeech?.language = Locale.getDefault()
                            textToSpeech?.setSpeechRate(pendingTtsSpeed.toFloat())
                            // Both end callbacks do the same cleanup, so JS receives onTtsDone
                            // with the utterance id whether speech finished or failed.
                            textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                                override fun onStart(utteranceId: String?) {}

                                override fun onDone(utteranceId: String?) {
                                    VoiceCommandService.updateTtsState(false)
                                    abandonTtsAudioFocus()
                                    emitVoiceEvent("onTtsDone", utteranceId)
                                }

                                @Deprecated("Deprecated in Java")
                                override fun onError(utteranceId: String?) {
                                    VoiceCommandService.updateTtsState(false)
                                    abandonTtsAudioFocus()
                                    emitVoiceEvent("onTtsDone", utteranceId)
                                }
                            })
                            // Sets ringtone usage on the engine too, matching the focus request.
                            val audioAttributes = AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                            textToSpeech?.setAudioAttributes(audioAttributes)
                            // Speaks the newest pending text at init time, which may come from a
                            // later speakOut than the one that started initialization.
                            val queued = pendingTtsText
                            if (queued != null) {
                                val voiceParams = Bundle().apply {
                                    putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_RING)
                                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
                                }
                                textToSpeech?.setSpeechRate(pendingTtsSpeed.toFloat())
                                textToSpeech?.speak(queued, TextToSpeech.QUEUE_FLUSH, voiceParams, "CALLER_ANNOUNCE")
                                pendingTtsText = null
                            }
                            // Only the promise of the call that started initialization is settled
                            // here.
                            promise?.resolve("Speaking")
                        } else {
                            // The failed engine is dropped so the next speakOut builds a new one.
                            textToSpeech?.shutdown(); textToSpeech = null
                            VoiceCommandService.updateTtsState(false)
                            abandonTtsAudioFocus()
                            // The speaking flag and focus were already undone above, so the voice
                            // service and other audio are not left waiting.
                            promise?.reject("TTS_ERR", "Initialization failed")
                        }
                    }
                } else {
                    // Reached while the engine is initializing.
                    promise?.resolve("Queued")
                }
            } catch (e: Exception) {
                // Any exception undoes the speaking flag and audio focus before rejecting.
                VoiceCommandService.updateTtsState(false)
                abandonTtsAudioFocus()
                promise?.reject("TTS_ERR", e.message)
            }
        }
    }

    @ReactMethod
    fun stopSpeaking(promise: Promise? = null) {
        mainHandler.post {
            try {
                VoiceCommandService.updateTtsState(false)
                // Cleared first so an engine that is still initializing won't speak the text once
                // it becomes ready.
                pendingTtsText = null
                textToSpeech?.stop()
                abandonTtsAudioFocus()
                // Emits the same end event as a natural finish, with the id stopped, so listeners
                // need only one handler.
                emitVoiceEvent("onTtsDone", "stopped")
                promise?.resolve("Stopped")
            } catch (e: Exception) { promise?.reject("STOP_ERR", e.message) }
        }
    }

    @ReactMethod
    fun setSpeakerphone(isSpeaker: Boolean, promise: Promise) {
        // Runs directly on the bridge thread; CallManager performs the audio change.
        try { CallManager.setSpeakerphone(isSpeaker); promise.resolve("Speaker updated") }
        catch (e: Exception) { promise.reject("SPEAKER_ERROR", e.message) }
    }

    @ReactMethod
    fun setMuted(isMuted: Boolean, promise: Promise) {
        // Also runs on the bridge thread; CallManager applies the mute.
        try { CallManager.setMuted(isMuted); promise.resolve("Mute updated") }
        catch (e: Exception) { promise.reject("MUTE_ERROR", e.message) }
    }

    // --- Call recording ---
    private fun attemptRecording(audioSource: Int, targetFile: File) {
        // Each fallback source reuses the same target path, so a partial file from a failed
        // attempt is removed first.
        if (targetFile.exists()) {
            try { targetFile.delete() } catch (_: Throwable) { }
        }

        // Recorded before the recorder is built, so stopRecording reports this path.
        lastRecordedFilePath = targetFile.absolutePath

        // API 31 and later take a context in the constructor; older versions use the deprecated
        // no-argument one.
        mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this.reactApplicationContext)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }

        mediaRecorder?.apply {
            setAudioSource(audioSource)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(64000)
            setAudioSamplingRate(16000)
            setOutputFile(targetFile.absolutePath)
            prepare()
            start()
        }
    }

    @ReactMethod
    fun startRecording(phoneNumber: String, promise: Promise) {
        // One start runs at a time, so a second call sees isRecording and never replaces the
        // first recorder.
        ioExecutor.execute { synchronized(this) {
            // Resolves rather than rejects, so JS can treat a repeated start as a status instead
            // of an error.
            if (isRecording) {
                val map = Arguments.createMap(); map.putString("status", "ALREADY_RECORDING"); promise.resolve(map); return@execute
            }

            val context = this.reactApplicationContext
            // Stop the voice command service to release the microphone
            VoiceCommandService.stopGracefully(context)

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Keeps digits and plus for the file name. For example, "+1 (555) 010-9999"
                // becomes "+15550109999" and the file CALL_+15550109999_<millis>.m4a, while input
                // with no digits becomes Unknown. getRecordings splits these names on underscores
                // to recover the number and time.
                val cleanNumber = phoneNumber.replace(Regex("[^0-9+]"), "").ifEmpty { "Unknown" }
                val timestamp = System.currentTimeMillis()

                // App-specific external music directory, which needs no storage permission;
                // getRecordings lists the same directory.
                val musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                val targetFile = File(musicDir, "CALL_${cleanNumber}_${timestamp}.m4a")

                // Tried in this order, each one a fallback for the one before: the
                // communication-tuned source, then the call audio source, then the plain
                // microphone.
                val preferredSources = listOf(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.VOICE_CALL,
                    MediaRecorder.AudioSource.MIC
                )

                var recordingActive = false
                // The first source whose prepare and start succeed is kept. A failed source has
                // its half-built recorder released before the next try, so at most one recorder is
                // held.
                for (source in preferredSources) {
                    try {
                        attemptRecording(source, targetFile)
                        recordingActive = true
                        break
                    } catch (e: Exception) {
                        try { mediaRecorder?.release() } catch (_: Exception) {}
                        mediaRecorder = null
                    }
                }

                if (recordingActive) {
                    // Set only after a recorder has actually started, while the lock is still
                    // held.
                    isRecording = true
                    val map = Arguments.createMap()
                    map.putString("status", "RECORDING_STARTED")
                    map.putString("filePath", targetFile.absolutePath)
                    promise.resolve(map)
                } else {
                    // All three sources failed, so no recorder remains and the flag stays false.
                    isRecording = false
                    promise.reject("RECORD_INIT_ERROR", "Audio record failed.")
                }
            } else {
                promise.reject("PERMISSION_DENIED", "RECORD_AUDIO permission not granted.")
            }
        } }
    }

    /**
     * Always resolves, with the last path or an empty string when nothing was recorded. Stop
     * errors are ignored because MediaRecorder.stop throws when nothing valid was captured. The
     * finally block releases the recorder and resets state in every case. This method does not
     * take the lock that startRecording holds.
     */
    @ReactMethod
    fun stopRecording(promise: Promise) {
        ioExecutor.execute {
            // Read before cleanup so it can be returned after the field is cleared.
            val path = lastRecordedFilePath
            try { mediaRecorder?.stop() } catch (e: Exception) {} finally {
                try { mediaRecorder?.release() } catch (_: Exception) {}
                mediaRecorder = null
                isRecording = false
                val map = Arguments.createMap(); map.putString("filePath", path ?: ""); lastRecordedFilePath = null
                promise.resolve(map)
            }
        }
    }

    /**
     * Resolves as soon as the system prompt is launched, not when the user answers. Requested
     * Modern or Requested Legacy tells JS which path ran; Already Default means the app already
     * holds the role or is already the default dialer.
     */
    @ReactMethod
    fun requestDefaultDialer(promise: Promise) {
        val currentActivity = this.reactApplicationContext.currentActivity
        try {
            // API 29 and later grant the dialer role through RoleManager; older versions use the
            // Telecom change-default-dialer intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager = this.reactApplicationContext.getSystemService(RoleManager::class.java)
                if (!roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) {
                    val roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER)
                    // With an activity, the prompt opens over it with request code 1. Without one,
                    // it needs NEW_TASK to start from the application context.
                    if (currentActivity != null) currentActivity.startActivityForResult(roleIntent, 1)
                    else { roleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); this.reactApplicationContext.startActivity(roleIntent) }
                    promise.resolve("Requested Modern")
                } else promise.resolve("Already Default")
            } else {
                val telecomManager = this.reactApplicationContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                if (this.reactApplicationContext.packageName != telecomManager.defaultDialerPackage) {
                    val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, this.reactApplicationContext.packageName)
                    if (currentActivity != null) currentActivity.startActivity(intent)
                    else { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); this.reactApplicationContext.startActivity(intent) }
                    promise.resolve("Requested Legacy")
                } else promise.resolve("Already Default")
            }
        } catch (e: Exception) { promise.reject("DIALER_REQUEST_ERROR", e.message) }
    }

    @ReactMethod
    fun rejectCall(promise: Promise? = null) {
        mainHandler.post {
            // Posted to the main thread; the promise is optional, so JS may call this without
            // awaiting it.
            try { CallManager.rejectCall(); promise?.resolve("Rejected") }
            catch (e: Exception) { promise?.reject("REJECT_ERROR", e.message) }
        }
    }

    @ReactMethod
    fun sendDtmfTone(digit: String, promise: Promise) {
        // Only the first character is sent, so "12" plays only 1. An empty string plays nothing
        // but still resolves.
        if (digit.isNotEmpty()) {
            CallManager.playDtmfTone(digit[0])
        }
        promise.resolve("DTMF Sent")
    }

    @ReactMethod
    fun mergeCalls(promise: Promise) {
        // Resolves as soon as the merge is requested, not once the calls are merged.
        CallManager.mergeCalls()
        promise.resolve("Merge Requested")
    }

    /**
     * simSlotIndex arrives as a JS number and is truncated to Int. With both permissions, the call
     * goes through CallManager; if that throws, the system dial screen opens with the number
     * filled in and the promise resolves Failsafe Dial. Without them, the permissions are
     * requested when an activity exists and the promise rejects, so JS must call again once they
     * are granted.
     */
    @ReactMethod
    fun makeCall(phoneNumber: String, simSlotIndex: Double, isVoip: Boolean, promise: Promise) {
        mainHandler.post {
            // Keeps digits, plus, star and hash, so service codes such as *123# stay dialable; "+1
            // (555) 010-9999" becomes "+15550109999".
            val sanitizedNumber = phoneNumber.replace(Regex("[^0-9+*#]"), "")
            if (sanitizedNumber.isEmpty()) { promise.reject("CALL_ERROR", "Phone number is empty."); return@post }

            val context = this.reactApplicationContext
            val hasCallPhone = (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
            val hasReadState = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)

            if (hasCallPhone && hasReadState) {
                try {
                    // Routes through CallManager.
                    CallManager.makeCall(sanitizedNumber, simSlotIndex.toInt(), false)
                    promise.resolve("Calling...")
                } catch (e: Exception) {
                    try {
                        // ACTION_DIAL needs no permission and only shows the number. Uri.encode
                        // turns # into %23 so it is not read as a URI fragment.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(sanitizedNumber))).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        this.reactApplicationContext.startActivity(intent); promise.resolve("Failsafe Dial")
                    } catch (_: Exception) { promise.reject("CALL_ERROR", e.message ?: "Failed to place call") }
                }
                return@post
            }

            val currentActivity = context.currentActivity
            if (currentActivity != null) {
                val permissions = mutableListOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
                // On API 30 and later, reading phone numbers is a separate permission from phone
                // state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) permissions.add(Manifest.permission.READ_PHONE_NUMBERS)
                ActivityCompat.requestPermissions(currentActivity, permissions.toTypedArray(), REQ_CALL_PERMISSIONS)
            }
            // Rejects even after launching the request, because the user's answer arrives later
            // through the activity.
            promise.reject("PERMISSION_DENIED", "CALL_PHONE and READ_PHONE_STATE permissions are required to place outgoing calls.")
        }
    }

    @ReactMethod fun getCurrentCallState(promise: Promise) {
        // Resolves the primary call's state integer, or -1 when there is no call.
        try { promise.resolve(CallManager.getPrimaryCall()?.state ?: -1) } catch (e: Exception) { promise.reject("ERROR", e.message) }
    }
    @ReactMethod fun checkOngoingCall(promise: Promise) {
        // schemeSpecificPart drops the scheme, so tel:+15550109999 gives +15550109999. No call or
        // any failure gives an empty string.
        try { promise.resolve(CallManager.getPrimaryCall()?.details?.handle?.schemeSpecificPart ?: "") } catch (e: Exception) { promise.resolve("") }
    }
    /**
     * Fire-and-forget; errors are swallowed.
     */
    @ReactMethod fun silenceRinger() { try { CallManager.silenceRinger(this.reactApplicationContext) } catch (_: Exception) {} }

    @ReactMethod fun hangUpCall() {
        mainHandler.post {
            // If CallManager reports that nothing was ended, API 28 and later ask Telecom to end
            // the call directly. Older versions have no fallback, and no promise reports the
            // outcome.
            try { if (!CallManager.hangUpCall() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) (this.reactApplicationContext.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).endCall() }
            catch (e: Exception) { e.printStackTrace() }
        }
    }
    @ReactMethod fun answerCall(promise: Promise? = null) {
        mainHandler.post {
            try { CallManager.answerCall(); promise?.resolve("Answered") }
            catch (e: Exception) { promise?.reject("ANSWER_ERROR", e.message) }
        }
    }
    @ReactMethod fun holdCall(promise: Promise) {
        mainHandler.post { try { CallManager.holdCall(); promise.resolve("Held") } catch (e: Exception) { promise.reject("HOLD_ERROR", e.message) } }
    }
    @ReactMethod fun unholdCall(promise: Promise) {
        mainHandler.post { try { CallManager.unholdCall(); promise.resolve("Unheld") } catch (e: Exception) { promise.reject("UNHOLD_ERROR", e.message) } }
    }
    /**
     * Unlike hold and unhold, swapping and route changes run on the bridge thread.
     */
    @ReactMethod fun swapCalls(promise: Promise) { try { CallManager.swapCalls(); promise.resolve("Swapped") } catch (e: Exception) { promise.reject("SWAP_ERROR", e.message) } }
    @ReactMethod fun setAudioRoute(route: String, promise: Promise) { try { CallManager.setAudioRoute(route); promise.resolve("Routed") } catch (e: Exception) { promise.reject("ROUTE_ERROR", e.message) } }
    @ReactMethod fun getAvailableAudioRoutes(promise: Promise) {
        try { val array = Arguments.createArray(); for (r in CallManager.getAvailableAudioRoutes()) array.pushString(r); promise.resolve(array) } catch (e: Exception) { promise.reject("ROUTE_FETCH_ERROR", e.message) }
    }

    @ReactMethod
    fun getSmsHistory(phoneNumber: String, promise: Promise) {
        ioExecutor.execute {
            try {
                var shortNumber = phoneNumber.replace(Regex("[^0-9]"), "")
                if (shortNumber.isEmpty()) { promise.resolve(Arguments.createArray()); return@execute }
                if (shortNumber.length >= 7) shortNumber = shortNumber.takeLast(7)
                // The LIMIT rides inside the sort argument, so only the newest 100 LIKE hits are
                // scanned and fewer may survive the suffix filter.
                val cursor = this.reactApplicationContext.contentResolver.query(Uri.parse("content://sms/"), arrayOf("address", "body", "type", "date", "sub_id"), "address LIKE ?", arrayOf("%$shortNumber%"), "date DESC LIMIT 100")
                val array = Arguments.createArray()
                cursor?.use {
                    val addrIdx = it.getColumnIndex("address"); val bodyIdx = it.getColumnIndex("body"); val typeIdx = it.getColumnIndex("type"); val dateIdx = it.getColumnIndex("date"); val subIdx = it.getColumnIndex("sub_id")
                    while (it.moveToNext()) {
                        val addr = it.getString(addrIdx) ?: ""; val cleanAddr = addr.replace(Regex("[^0-9]"), "")
                        if (cleanAddr.isNotEmpty() && (cleanAddr.endsWith(shortNumber) || shortNumber.endsWith(cleanAddr))) {
                            // Null columns get defaults (type 1, timestamp 0), and sub_id becomes
                            // empty when the provider has no such column.
                            val map = Arguments.createMap(); map.putString("address", addr); map.putString("body", it.getString(bodyIdx) ?: ""); map.putString("type", it.getString(typeIdx) ?: "1"); map.putString("timestamp", it.getString(dateIdx) ?: "0"); map.putString("subscriptionId", if (subIdx < 0) "" else it.getString(subIdx) ?: ""); array.pushMap(map)
                        }
                    }
                }
                promise.resolve(array)
            } catch (e: Exception) { promise.reject("ERROR", e.message) }
        }
    }

    @ReactMethod
    fun sendSMS(phoneNumber: String, message: String, subscriptionId: Int, promise: Promise) {
        ioExecutor.execute {
            try {
                // Rejects when nothing but symbols remains after cleaning.
                val cleanNumber = phoneNumber.replace(Regex("[^0-9+]"), ""); if (cleanNumber.isEmpty()) { promise.reject("SMS_ERROR", "Invalid phone number"); return@execute }
                // -1 selects the default SMS subscription; any other value is used as a
                // subscription id. API 31 and later get SmsManager as a system service, older
                // versions through deprecated static getters.
                val smsManager = if (subscriptionId != -1) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) this.reactApplicationContext.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId) else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subscriptionId) }
                else { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) this.reactApplicationContext.getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault() }
                // Long text is split into parts and sent as multipart. No sent or delivery intents
                // are passed, so the promise resolves on hand-off, not on delivery. A null manager
                // sends nothing and still resolves.
                smsManager?.let { val parts = it.divideMessage(message); if (parts.size > 1) it.sendMultipartTextMessage(cleanNumber, null, parts, null, null) else it.sendTextMessage(cleanNumber, null, message, null, null) }
                promise.resolve("SMS Sent")
            } catch (e: Exception) { promise.reject("SMS_ERROR", e.message) }
        }
    }

    /**
     * Uses the same seven-digit suffix match as getSmsHistory, over the call log and the newest 30
     * LIKE hits. Each kept row gets a SIM label and subscription id resolved from its phone
     * account id.
     */
    @ReactMethod fun getCallHistoryForNumber(phoneNumber: String, promise: Promise) {
        ioExecutor.execute {
            try {
                var shortNumber = phoneNumber.replace(Regex("[^0-9]"), ""); if (shortNumber.isEmpty()) { promise.resolve(Arguments.createArray()); return@execute }
                if (shortNumber.length >= 7) shortNumber = shortNumber.takeLast(7)
                val cursor = this.reactApplicationContext.contentResolver.query(CallLog.Calls.CONTENT_URI, null, "number LIKE ?", arrayOf("%$shortNumber%"), "date DESC LIMIT 30")
                val array = Arguments.createArray()
                // Caches resolveSimDetails per account id, so a list spread over two SIMs triggers
                // only two lookups.
                val simCache = HashMap<String, Pair<String, String>>()
                cursor?.use {
                    val typeIdx = it.getColumnIndex("type"); val dateIdx = it.getColumnIndex("date"); val durationIdx = it.getColumnIndex("duration"); val subIdx = it.getColumnIndex("subscription_id")
                    while (it.moveToNext()) {
                        // This index is looked up per row; the others are looked up once above the
                        // loop.
                        val dbNumber = it.getString(it.getColumnIndex("number")) ?: ""; val cleanDb = dbNumber.replace(Regex("[^0-9]"), "")
                        if (cleanDb.endsWith(shortNumber) || shortNumber.endsWith(cleanDb)) {
                            val rawId = if (subIdx < 0) "" else it.getString(subIdx) ?: ""
                            val simDetails = simCache.getOrPut(rawId) { resolveSimDetails(rawId) }
                            // phoneAccountId carries the raw call-log id, while subscriptionId
                            // carries the resolved one, which can differ.
                            val map = Arguments.createMap(); map.putString("type", it.getString(typeIdx)); map.putString("timestamp", it.getString(dateIdx)); map.putString("duration", it.getString(durationIdx) ?: "0"); map.putString("simLabel", simDetails.first); map.putString("subscriptionId", simDetails.second); map.putString("phoneAccountId", rawId); array.pushMap(map)
                        }
                    }
                }
                promise.resolve(array)
            } catch (e: Exception) { promise.reject("ERROR", e.message) }
        }
    }

    /**
     * Returns up to 200 of the newest call-log entries for any number, reading the date-sorted
     * cursor row by row and stopping at that count.
     */
    @ReactMethod fun getCallLogs(promise: Promise) {
        ioExecutor.execute {
            try {
                val cursor = this.reactApplicationContext.contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC")
                val array = Arguments.createArray()
                val simCache = HashMap<String, Pair<String, String>>()
                cursor?.use {
                    val numIdx = it.getColumnIndex("number"); val nameIdx = it.getColumnIndex("name"); val typeIdx = it.getColumnIndex("type"); val dateIdx = it.getColumnIndex("date"); val durationIdx = it.getColumnIndex("duration"); val subIdx = it.getColumnIndex("subscription_id")
                    var count = 0
                    while (it.moveToNext() && count < 200) {
                        // A missing subscription column yields an empty id, which
                        // resolveSimDetails turns into an empty label and id.
                        val rawId = if (subIdx >= 0) it.getString(subIdx) ?: "" else ""
                        val simDetails = simCache.getOrPut(rawId) { resolveSimDetails(rawId) }
                        val map = Arguments.createMap(); map.putString("number", it.getString(numIdx)); map.putString("name", it.getString(nameIdx) ?: "Unknown"); map.putString("type", it.getString(typeIdx)); map.putString("timestamp", it.getString(dateIdx)); map.putString("duration", it.getString(durationIdx) ?: "0"); map.putString("simLabel", simDetails.first); map.putString("subscriptionId", simDetails.second); map.putString("phoneAccountId", rawId); array.pushMap(map); count++
                    }
                }
                promise.resolve(array)
            } catch (e: Exception) { promise.reject("ERROR", e.message) }
        }
    }

    @ReactMethod
    fun playRecording(filePath: String, promise: Promise) {
        try {
            killMediaPlayer()
            val audioManager = this.reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false

            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(filePath); prepare(); start()
                setOnCompletionListener { killMediaPlayer() }
            }
            promise.resolve("Playback started")
        } catch (e: Exception) { killMediaPlayer(); promise.reject("PLAYBACK_ERROR", e.message) }
    }

    /**
     * Lists CALL_ files ending in .m4a or .wav. For CALL_+15550109999_<millis>.m4a the parts are
     * CALL, +15550109999 and the millis. A name with fewer parts falls back to Unknown and the
     * file's modified time. Duration comes from container metadata in milliseconds, or 0 when it
     * can't be read.
     */
    @ReactMethod fun getRecordings(promise: Promise) {
        ioExecutor.execute {
            try {
                val musicDir = this.reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                val files = musicDir?.listFiles { _, name -> name.startsWith("CALL_") && (name.endsWith(".m4a") || name.endsWith(".wav")) }
                val array = Arguments.createArray()
                // Descending name order groups files by their number text first and sorts by
                // timestamp only within one number.
                files?.sortedByDescending { it.name }?.forEach { file ->
                    val map = Arguments.createMap()
                    val nameParts = file.name.replace(".m4a", "").replace(".wav", "").split("_")

                    map.putString("id", file.name)
                    map.putString("path", file.absolutePath)
                    map.putString("number", if (nameParts.size >= 2) nameParts[1] else "Unknown")
                    map.putString("timestamp", if (nameParts.size >= 3) nameParts[2] else file.lastModified().toString())
                    map.putDouble("size", file.length().toDouble())

                    var durationMs = 0.0
                    try {
                        // One retriever per file, released in finally even when the file can't be
                        // parsed.
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(file.absolutePath)
                            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            durationMs = durationStr?.toDouble() ?: 0.0
                        } finally { retriever.release() }
                    } catch (_: Exception) { }
                    map.putDouble("duration", durationMs)
                    array.pushMap(map)
                }
                promise.resolve(array)
            } catch (e: Exception) { promise.reject("FETCH_ERROR", e.message) }
        }
    }

    /**
     * Stops the player only if it is playing, but always releases it and always nulls the field.
     * That lets it run with no player or from the completion listener.
     */
    private fun killMediaPlayer() {
        try { mediaPlayer?.let { if (it.isPlaying) it.stop(); it.release() } } catch (_: Exception) {} finally { mediaPlayer = null }
    }

    @ReactMethod
    fun stopPlayback(promise: Promise? = null) {
        // Resolves even when nothing was playing.
        try { killMediaPlayer(); promise?.resolve("Playback stopped successfully") } catch (e: Exception) { promise?.reject("STOP_ERR", e.message) }
    }

    @ReactMethod
    fun seekTo(position: Int, promise: Promise? = null) {
        // position is in milliseconds. With no player it rejects instead of resolving.
        try { if (mediaPlayer != null) { mediaPlayer?.seekTo(position); promise?.resolve("Seeked to $position") } else promise?.reject("ERROR", "MediaPlayer not initialized") } catch (e: Exception) { promise?.reject("SEEK_ERROR", e.message) }
    }

    @ReactMethod
    fun deleteRecording(filePath: String, promise: Promise) {
        // Resolves only when the file existed and was removed; a missing file also rejects with
        // DELETE_ERROR.
        ioExecutor.execute { try { val file = File(filePath); if (file.exists() && file.delete()) promise.resolve("Deleted") else promise.reject("DELETE_ERROR", "Could not delete") } catch (e: Exception) { promise.reject("DELETE_ERROR", e.message) } }
    }

    @ReactMethod
    fun shareRecording(filePath: String, promise: Promise) {
        try {
            val file = File(filePath)
            val context = this.reactApplicationContext
            // FileProvider gives a content URI under the package name plus .provider.
            // getUriForFile throws for a file outside the paths that provider exposes, which
            // rejects with SHARE_ERROR.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the chosen app open the content URI without any storage
                // permission of its own.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser needs NEW_TASK too, because it is started from the application context.
            val chooserIntent = Intent.createChooser(shareIntent, "Share Recording").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooserIntent)
            promise.resolve("Opened")
        } catch (e: Exception) { promise.reject("SHARE_ERROR", e.message) }
    }

    @ReactMethod
    fun downloadRecording(sourcePath: String, promise: Promise) {
        ioExecutor.execute {
            try {
                // Copies into the shared Downloads directory under a new time-based name,
                // overwriting any file with the same name. The source file stays where it is.
                val destFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Call_${System.currentTimeMillis()}.m4a")
                File(sourcePath).copyTo(destFile, true); promise.resolve("Saved to Downloads")
            } catch (e: Throwable) { promise.reject("DOWNLOAD_ERROR", e.message) }
        }
    }

    /**
     * Looks the number up through PhoneLookup and resolves the first row's display name. No match,
     * empty input or any error all resolve an empty string; this method never rejects.
     */
    @ReactMethod fun getContactName(phoneNumber: String, promise: Promise) {
        ioExecutor.execute {
            var resolvedName = ""
            try {
                val cleanNumber = phoneNumber.replace(Regex("[^0-9+]"), ""); if (cleanNumber.isEmpty()) { promise.resolve(""); return@execute }
                val cursor = this.reactApplicationContext.contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cleanNumber)), arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                cursor?.use { if (it.moveToFirst()) resolvedName = it.getString(it.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) ?: "" }
                promise.resolve(resolvedName)
            } catch (e: Exception) { promise.resolve("") }
        }
    }

    @ReactMethod fun getContactInfo(phoneNumber: String, promise: Promise) {
        ioExecutor.execute {
            try {
                // The map always carries both keys, empty by default, so JS never sees a missing
                // field.
                val cleanNumber = phoneNumber.replace(Regex("[^0-9+]"), ""); val map = Arguments.createMap(); map.putString("name", ""); map.putString("photoUri", "")
                if (cleanNumber.isEmpty()) { promise.resolve(map); return@execute }
                val cursor = this.reactApplicationContext.contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(cleanNumber)), arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI), null, null, null)
                cursor?.use { if (it.moveToFirst()) { val nameIdx = it.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME); val photoIdx = it.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI); map.putString("name", if (nameIdx < 0) "" else (it.getString(nameIdx) ?: "")); map.putString("photoUri", if (photoIdx < 0) "" else (it.getString(photoIdx) ?: "")) } }
                promise.resolve(map)
            } catch (e: Exception) { val map = Arguments.createMap(); map.putString("name", ""); map.putString("photoUri", ""); promise.resolve(map) }
        }
    }

    @ReactMethod
    fun searchContactsByName(query: String, promise: Promise) {
        ioExecutor.execute {
            try {
                // Matching and scoring are left to VoiceCommandService; each result maps to name,
                // number and score, and any failure yields an empty list.
                val contacts = VoiceCommandService.findMatchingContacts(this.reactApplicationContext, query)
                val array = Arguments.createArray()
                for (result in contacts) {
                    val map = Arguments.createMap()
                    map.putString("name", result.name)
                    map.putString("number", result.number)
                    map.putDouble("score", result.score)
                    array.pushMap(map)
                }
                promise.resolve(array)
            } catch (_: Throwable) {
                promise.resolve(Arguments.createArray())
            }
        }
    }

    @ReactMethod
    fun sendVCardFile(details: ReadableMap, targetNumber: String, subscriptionId: Int, promise: Promise) {
        ioExecutor.execute {
            try {
                val cleanNumber = targetNumber.replace(Regex("[^0-9+]"), "")
                val firstName = if (details.hasKey("firstName")) details.getString("firstName") ?: "" else ""
                val lastName = if (details.hasKey("lastName")) details.getString("lastName") ?: "" else ""
                val company = if (details.hasKey("company")) details.getString("company") ?: "" else ""
                val jobTitle = if (details.hasKey("jobTitle")) details.getString("jobTitle") ?: "" else ""
                val phone = if (details.hasKey("phone")) details.getString("phone") ?: "" else ""
                val email = if (details.hasKey("email")) details.getString("email") ?: "" else ""
                val website = if (details.hasKey("website")) details.getString("website") ?: "" else ""

                val messageBuilder = StringBuilder()
                messageBuilder.append("It was nice talking to you! Please save my contact:\n\n")
                messageBuilder.append("👤 $firstName $lastName\n")
                if (jobTitle.isNotEmpty() && company.isNotEmpty()) {
                    messageBuilder.append("💼 $jobTitle, $company\n")
                } else if (company.isNotEmpty()) {
                    messageBuilder.append("💼 $company\n")
                }
                if (phone.isNotEmpty()) {
                    messageBuilder.append("📞 $phone\n")
                }
                if (email.isNotEmpty()) {
                    messageBuilder.append("✉️ $email\n")
                }
                if (website.isNotEmpty()) {
                    messageBuilder.append("🌐 $website\n")
                }

                // Same subscription choice as sendSMS: -1 means the default.
                val smsManager = if (subscriptionId != -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) this.reactApplicationContext.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
                    else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) this.reactApplicationContext.getSystemService(SmsManager::class.java)
                    else @Suppress("DEPRECATION") SmsManager.getDefault()
                }

                // Splits and sends the same way as sendSMS. The emoji force the 16-bit SMS
                // encoding, so the text splits into parts sooner than plain ASCII would.
                smsManager?.let {
                    val parts = it.divideMessage(messageBuilder.toString())
                    if (parts.size > 1) {
                        it.sendMultipartTextMessage(cleanNumber, null, parts, null, null)
                    } else {
                        it.sendTextMessage(cleanNumber, null, messageBuilder.toString(), null, null)
                    }
                }
                promise.resolve("Contact details sent successfully via SMS")
            } catch (e: Exception) {
                promise.reject("SMS_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun openAddToContacts(phoneNumber: String, promise: Promise) {
        try {
            val cleanNumber = phoneNumber.replace(Regex("[^0-9+]"), "")
            // Opens the system insert-contact screen with the phone field filled in; the user
            // finishes saving there.
            val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
                putExtra(ContactsContract.Intents.Insert.PHONE, cleanNumber)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            this.reactApplicationContext.startActivity(intent)
            promise.resolve("Opened contacts")
        } catch (e: Exception) { promise.reject("CONTACT_INTENT_ERROR", e.message) }
    }

    // --- Number blocking ---
    @ReactMethod
    fun isNumberBlocked(phoneNumber: String, promise: Promise) {
        // Any error, including lacking access to the blocked list, resolves false instead of
        // rejecting.
        ioExecutor.execute { try { val clean = phoneNumber.replace(Regex("[^0-9+]"), ""); promise.resolve(BlockedNumberContract.isBlocked(this.reactApplicationContext, clean)) } catch (e: Exception) { promise.resolve(false) } }
    }
    @ReactMethod
    fun blockNumber(phoneNumber: String, promise: Promise) {
        // Stores the number with plus kept and other symbols removed; the insert's result is not
        // checked.
        ioExecutor.execute { try { val clean = phoneNumber.replace(Regex("[^0-9+]"), ""); this.reactApplicationContext.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, ContentValues().apply { put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, clean) }); promise.resolve("Number blocked") } catch (e: Exception) { promise.reject("BLOCK_ERROR", e.message) } }
    }
    @ReactMethod
    fun unblockNumber(phoneNumber: String, promise: Promise) {
        ioExecutor.execute {
            try {
                // First tries an exact unblock with "+" kept. If no row was removed, it scans
                // every blocked entry and deletes each one whose digits contain the input digits,
                // or are contained by them; entries without digits are kept. Input "5550109999"
                // removes a stored "+1 555-010-9999".
                val cleanInput = phoneNumber.replace(Regex("[^0-9]"), ""); if (cleanInput.isEmpty()) { promise.reject("UNBLOCK_ERROR", "Invalid phone number"); return@execute }
                val resolver = this.reactApplicationContext.contentResolver; val uri = BlockedNumberContract.BlockedNumbers.CONTENT_URI
                val primaryClean = phoneNumber.replace(Regex("[^0-9+]"), "")
                val deletedRows = BlockedNumberContract.unblock(this.reactApplicationContext, primaryClean)
                if (deletedRows == 0) {
                    val cursor = resolver.query(uri, arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ID, BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER), null, null, null)
                    cursor?.use {
                        val idIdx = it.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ID); val numIdx = it.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER)
                        while (it.moveToNext()) {
                            val id = it.getLong(idIdx); val dbNum = numIdx.let { index -> if (index < 0) null else it.getString(index) } ?: ""
                            val cleanDb = dbNum.replace(Regex("[^0-9]"), "")
                            // Each match is deleted by its own row URI, so several stored forms of
                            // one number are all removed in one pass.
                            if (cleanDb.isNotEmpty() && (cleanDb.contains(cleanInput) || cleanInput.contains(cleanDb))) { val deleteUri = ContentUris.withAppendedId(uri, id); resolver.delete(deleteUri, null, null) }
                        }
                    }
                }
                // Resolves Unblocked even when the scan removed nothing.
                promise.resolve("Unblocked")
            } catch (e: Exception) { promise.reject("UNBLOCK_ERROR", e.message) }
        }
    }
    @ReactMethod
    fun getBlockedNumbers(promise: Promise) {
        // Row ids go out as strings, so JS can pass them back to unblockByRowId unchanged.
        ioExecutor.execute { try { val cursor = this.reactApplicationContext.contentResolver.query(BlockedNumberContract.BlockedNumbers.CONTENT_URI, arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ID, BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER), null, null, null); val array = Arguments.createArray(); cursor?.use { val idIdx = it.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ID); val numIdx = it.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER); while (it.moveToNext()) array.pushMap(Arguments.createMap().apply { putString("id", it.getLong(idIdx).toString()); putString("number", it.getString(numIdx) ?: "") }) }; promise.resolve(array) } catch (e: Exception) { promise.reject("FETCH_BLOCKED_ERROR", e.message) } }
    }
    @ReactMethod
    fun unblockByRowId(rowIdStr: String, promise: Promise) {
        // A non-numeric id makes toLong throw and rejects with UNBLOCK_ERROR; deleting an id that
        // no longer exists still resolves.
        ioExecutor.execute { try { this.reactApplicationContext.contentResolver.delete(ContentUris.withAppendedId(BlockedNumberContract.BlockedNumbers.CONTENT_URI, rowIdStr.toLong()), null, null); promise.resolve("Unblocked") } catch (e: Exception) { promise.reject("UNBLOCK_ERROR", e.message) } }
    }

    // --- Drawable to Base64 PNG ---
    private fun getIconBase64(drawable: Drawable): String {
        // A BitmapDrawable gives its bitmap directly. Any other drawable is drawn onto a new
        // ARGB_8888 bitmap at its intrinsic size, with 1 used for a size of zero or less, as color
        // drawables report -1, so createBitmap never gets 0. The PNG is lossless, so the quality
        // argument has no effect. It is encoded without line breaks, and failures give an empty
        // string.
        return try {
            val bitmap = if (drawable is BitmapDrawable) drawable.bitmap else {
                Bitmap.createBitmap(drawable.intrinsicWidth.takeIf { it > 0 } ?: 1, drawable.intrinsicHeight.takeIf { it > 0 } ?: 1, Bitmap.Config.ARGB_8888).apply {
                    Canvas(this).let { canvas -> drawable.setBounds(0, 0, canvas.width, canvas.height); drawable.draw(canvas) }
                }
            }
            ByteArrayOutputStream().use { stream -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP) }
        } catch (e: Exception) { "" }
    }

    // --- Messaging apps ---
    @ReactMethod
    fun getInstalledMessagingApps(promise: Promise) {
        ioExecutor.execute {
            try {
                // Checks a fixed table of display names and package ids against the installed
                // apps. It returns the installed ones in table order, each with name, package and
                // a base64 PNG icon.
                val pm = this.reactApplicationContext.packageManager
                // Fetched once and searched for each table entry, rather than querying the package
                // manager per package.
                val installedPackages = pm.getInstalledApplications(PackageManager.GET_META_DATA)

                val targetApps = mapOf(
                    "WhatsApp" to "com.whatsapp",
                    "WhatsApp Business" to "com.whatsapp.w4b",
                    "Telegram" to "org.telegram.messenger",
                    "Signal" to "org.thoughtcrime.securesms",
                    "Viber" to "com.viber.voip",
                    "Truecaller" to "com.truecaller",
                    "Botim" to "im.thebot.messenger",
                    "IMO" to "com.imo.android.imoim",
                    "GPay" to "com.google.android.apps.nbu.paisa.user",
                    "PhonePe" to "com.phonepe.app"
                )

                val resultArray = Arguments.createArray()

                for ((appName, pkgName) in targetApps) {
                    // Exact package-name match; only packages in this table are reported.
                    val isInstalled = installedPackages.any { it.packageName == pkgName }
                    if (isInstalled) {
                        val appInfoMap = Arguments.createMap()
                        appInfoMap.putString("name", appName)
                        appInfoMap.putString("packageName", pkgName)

                        try {
                            val icon = pm.getApplicationIcon(pkgName)
                            appInfoMap.putString("iconBase64", getIconBase64(icon))
                        } catch (e: Exception) {
                            // An icon failure leaves the field empty instead of dropping the app.
                            appInfoMap.putString("iconBase64", "")
                        }

                        resultArray.pushMap(appInfoMap)
                    }
                }
                promise.resolve(resultArray)
            } catch (e: Exception) {
                promise.reject("APP_CHECK_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun openExternalApp(url: String, promise: Promise) {
        try {
            // Opens any URI through whichever app handles ACTION_VIEW; when no app handles it,
            // startActivity throws and the promise rejects with LAUNCH_ERROR.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.reactApplicationContext.startActivity(intent); promise.resolve("Opened successfully")
        } catch (e: Exception) { promise.reject("LAUNCH_ERROR", e.message) }
    }

    @ReactMethod
    fun openAppPackage(packageName: String, promise: Promise) {
        try {
            // Null when the package is not installed or has no launcher activity.
            val launchIntent = this.reactApplicationContext.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.reactApplicationContext.startActivity(launchIntent)
                promise.resolve("App launched")
            } else {
                promise.reject("APP_NOT_FOUND", "Cannot launch app directly")
            }
        } catch (e: Exception) { promise.reject("LAUNCH_ERROR", e.message) }
    }

    @ReactMethod
    fun openWhatsAppBusiness(phoneNumber: String, promise: Promise) {
        // The number goes into the link as given. The intent is pinned to one package, so if that
        // package is missing startActivity throws and the promise rejects with a fixed message
        // instead of e.message.
        try { val intent = Intent(Intent.ACTION_VIEW); intent.data = Uri.parse("https://api.whatsapp.com/send?phone=$phoneNumber"); intent.setPackage("com.whatsapp.w4b"); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); this.reactApplicationContext.startActivity(intent); promise.resolve("WA Business opened") } catch (e: Exception) { promise.reject("WA_BIZ_ERROR", "Could not open WhatsApp Business.") }
    }

    @ReactMethod
    fun copyToClipboard(text: String, promise: Promise) {
        // Sets the clipboard on the main thread.
        mainHandler.post { try { (this.reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Distill Phone Number", text)); promise.resolve("Copied") } catch (e: Exception) { promise.reject("ERROR", e.message) } }
    }

    @ReactMethod
    fun getAudioBase64(filePath: String, promise: Promise) {
        // Reads the whole file into memory and resolves it as one base64 string without line
        // breaks; the encoded text is about a third larger than the file.
        ioExecutor.execute {
            try {
                val file = File(filePath)
                if (file.exists()) {
                    val bytes = file.readBytes()
                    promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP))
                } else {
                    promise.reject("FILE_NOT_FOUND", "File does not exist")
                }
            } catch (e: Exception) {
                promise.reject("ENCODE_ERROR", e.message)
            }
        }
    }

    @ReactMethod
    fun getDeviceAndSimInfo(promise: Promise) {
        ioExecutor.execute {
            try {
                val context = this.reactApplicationContext
                val deviceInfoMap = Arguments.createMap()

                // Locale.ROOT keeps the uppercasing the same on every device locale.
                val manufacturer = Build.MANUFACTURER.uppercase(Locale.ROOT)
                deviceInfoMap.putString("manufacturer", manufacturer)
                deviceInfoMap.putString("model", Build.MODEL)
                deviceInfoMap.putString("brand", Build.BRAND.replaceFirstChar { it.uppercase() })
                deviceInfoMap.putString("device", Build.DEVICE)
                deviceInfoMap.putString("hardware", Build.HARDWARE)
                deviceInfoMap.putString("osVersion", "Android ${Build.VERSION.RELEASE}")
                deviceInfoMap.putString("apiLevel", "API ${Build.VERSION.SDK_INT}")

                val simCardsArray = Arguments.createArray()
                val subManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager

                val subList = if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && subManager != null) {
                    subManager.activeSubscriptionInfoList
                } else {
                    null
                }

                if (subList != null && subManager != null && subList.isNotEmpty()) {
                    @Suppress("DEPRECATION")
                    for (info in subList) {
                        val simMap = Arguments.createMap()
                        // With no carrier name, a one-based slot label is used, so slot 0 reads
                        // SIM 1.
                        simMap.putString("carrierName", info.carrierName?.toString() ?: "SIM ${info.simSlotIndex + 1}")
                        simMap.putString("countryIso", info.countryIso?.uppercase(Locale.ROOT) ?: "N/A")
                        simMap.putInt("slotIndex", info.simSlotIndex)
                        simMap.putInt("subscriptionId", info.subscriptionId)

                        var resolvedPhone = ""
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            try {
                                // getPhoneNumber can throw when the number permission is missing;
                                // that just moves on to the older source.
                                resolvedPhone = subManager.getPhoneNumber(info.subscriptionId) ?: ""
                            } catch (e: Exception) {}
                        }
                        if (resolvedPhone.isEmpty()) {
                            resolvedPhone = info.number ?: ""
                        }
                        if (resolvedPhone.isEmpty()) {
                            resolvedPhone = "Not Stored on SIM"
                        }
                        simMap.putString("phoneNumber", resolvedPhone)
                        simCardsArray.pushMap(simMap)
                    }
                }
                deviceInfoMap.putArray("simCards", simCardsArray)
                promise.resolve(deviceInfoMap)
            } catch (e: Exception) {
                promise.reject("DEVICE_INFO_ERROR", e.message)
            }
        }
    }

    // --- Resolves a call log phone account id to a SIM label and subscription id ---
    private fun resolveSimDetails(rawId: String): Pair<String, String> {
        if (rawId.isEmpty()) return Pair("", "")
        try {
            val telecom = this.reactApplicationContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            val subManager = this.reactApplicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager

            if (this.reactApplicationContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                @Suppress("DEPRECATION") val subs = subManager?.activeSubscriptionInfoList
                // Own-package accounts are removed so that list positions can stand for SIM slot
                // indexes, which the loop below relies on.
                val phoneAccounts = telecom?.callCapablePhoneAccounts?.filter {
                    it?.componentName?.packageName != this.reactApplicationContext.packageName
                }

                if (subs != null && phoneAccounts != null) {
                    for (i in phoneAccounts.indices) {
                        val accountId = phoneAccounts[i]?.id ?: ""
                        if (accountId == rawId || accountId.contains(rawId) || rawId.contains(accountId)) {
                            val matchedSub = subs.firstOrNull { it.simSlotIndex == i } ?: subs.getOrNull(i)
                            if (matchedSub != null) {
                                val slotLabel = "SIM ${matchedSub.simSlotIndex + 1}"
                                val phoneStr = matchedSub.number?.takeIf { it.isNotEmpty() } ?: ""
                                // Uses the display name when carrierName is null; the second pass
                                // below uses carrierName only.
                                val operatorStr = matchedSub.carrierName?.toString() ?: matchedSub.displayName?.toString() ?: ""

                                // Label priority: stored number, then slot with carrier, then slot
                                // alone. For example, slot 0 with no number and carrier X gives
                                // "SIM 1 • X".
                                val displayTxt = when {
                                    phoneStr.isNotEmpty() -> phoneStr
                                    operatorStr.isNotEmpty() -> "$slotLabel • $operatorStr"
                                    else -> slotLabel
                                }
                                return Pair(displayTxt, matchedSub.subscriptionId.toString())
                            }
                        }
                    }

                    for (sub in subs) {
                        if (sub.subscriptionId.toString() == rawId) {
                            val slotLabel = "SIM ${sub.simSlotIndex + 1}"
                            val phoneStr = sub.number?.takeIf { it.isNotEmpty() } ?: ""
                            val operatorStr = sub.carrierName?.toString() ?: ""

                            val displayTxt = when {
                                phoneStr.isNotEmpty() -> phoneStr
                                operatorStr.isNotEmpty() -> "$slotLabel • $operatorStr"
                                else -> slotLabel
                            }
                            return Pair(displayTxt, sub.subscriptionId.toString())
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fallback labels: rawId 0 gives (SIM 1, 0), rawId 1 gives (SIM 2, 1), and rawId 7 gives
        // (SIM, 7).
        return if (rawId == "0") {
            Pair("SIM 1", "0")
        } else if (rawId == "1") {
            Pair("SIM 2", "1")
        } else {
            Pair("SIM", rawId)
        }
    }

    @ReactMethod
    fun getOngoingCallSubId(promise: Promise) {
        ioExecutor.execute {
            try {
                // Grab the primary active call
                val primaryCall = CallManager.getPrimaryCall()
                val phoneAccountHandle = primaryCall?.details?.accountHandle

                if (phoneAccountHandle != null) {
                    val context = this.reactApplicationContext
                    val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                    val subManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager

                    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // Call-capable phone accounts, excluding our own
                        val phoneAccounts = telecom?.callCapablePhoneAccounts?.filter {
                            // Own-package accounts are excluded, so positions in this list can be
                            // read as SIM slots.
                            it?.componentName?.packageName != context.packageName
                        }

                        @Suppress("DEPRECATION")
                        val activeSubs = subManager?.activeSubscriptionInfoList

                        if (phoneAccounts != null && activeSubs != null) {
                            // Find which slot position index matches the ongoing call's account
                            val accountIndex = phoneAccounts.indexOf(phoneAccountHandle)

                            if (accountIndex != -1) {
                                // Look up the SubscriptionInfo using the slot index
                                val matchedSub = activeSubs.firstOrNull { it.simSlotIndex == accountIndex }
                                if (matchedSub != null) {
                                    promise.resolve(matchedSub.subscriptionId)
                                    return@execute
                                }

                                // Fall back to the position in the subscription list
                                if (accountIndex < activeSubs.size) {
                                    promise.resolve(activeSubs[accountIndex].subscriptionId)
                                    return@execute
                                }
                            }

                            // Match the account id against subscription id or ICC ID
                            val accountId = phoneAccountHandle.id ?: ""
                            for (sub in activeSubs) {
                                // Reading iccId can throw; any throwable counts as an empty id,
                                // which the isNotEmpty check then skips.
                                val iccId = try { sub.iccId ?: "" } catch (e: Throwable) { "" }
                                // Matches when the account id equals the subscription id, or when
                                // it and a non-empty ICC ID contain one another either way.
                                if (accountId == sub.subscriptionId.toString() || (iccId.isNotEmpty() && (accountId.contains(iccId) || iccId.contains(accountId)))) {
                                    promise.resolve(sub.subscriptionId)
                                    return@execute
                                }
                            }
                        }
                    }
                }
                promise.resolve(-1)
            } catch (e: Exception) {
                promise.resolve(-1)
            }
        }
    }

    /**
     * Present for the JS event emitter's calls. Events go out through emitVoiceEvent, so no
     * listener bookkeeping happens here.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
