/*
 * Plays a phone and the JS side around the app under Robolectric. The constructor resets the app's
 * static call and voice state, registers a speech recognizer and an SMS service, sets up
 * MainActivity and the in-call service, and looks up CallModule. Each run takes one script line
 * through play, which changes the phone or invokes a CallModule method by reflection, and then
 * through settle. Settle pumps the main looper and the faked system until the promise settles,
 * lets one second pass, and calls report. Report compares the phone's state with the last values
 * it saw and adds every change to said, which run returns.
 */
package com.privilio.start

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telephony.ISms
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.privilio.CallManager
import com.privilio.MainActivity
import com.privilio.MyInCallService
import com.privilio.VoiceCommandService
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import phone.SystemProviders
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.Instant

/**
 * The phone that the start plays, inside a Robolectric environment: it starts the app as Android
 * does, then plays the phone and the JS side one script line at a time (README, The start), and
 * prints what the phone was asked to do.
 */
class Phone {

    /** The JS side's promise: settled once, from any thread. */
    class ScriptPromise : Promise {
        /**
         * Volatile because the module may settle the promise from a background thread while settle
         * polls it on the test thread. Only the first outcome is kept.
         */
        @Volatile var outcome: String? = null

        /**
         * Arguments.toJson gives JSON, so a string result prints quoted, as in resolve "Started".
         */
        override fun resolve(value: Any?) { if (outcome == null) outcome = "resolve ${Arguments.toJson(value)}" }

        override fun reject(code: String, message: String?) { if (outcome == null) outcome = "reject $code $message" }
    }

    private val app = RuntimeEnvironment.getApplication()
    val activity: ActivityController<MainActivity>
    val inCall: MyInCallService
    val context: ReactApplicationContext
    private val module: NativeModule
    private var voice: ServiceController<VoiceCommandService>? = null
    /**
     * The order of the live calls gives their ids, and the last call is the one that "state" lines
     * change.
     */
    private val calls = ArrayList<Call>()
    /**
     * The first handle becomes the account of every new call.
     */
    private val simAccounts = ArrayList<PhoneAccountHandle>()
    private val sims = ArrayList<SubscriptionInfo>()
    /**
     * Remembers which recognizer already got its ready callback and which engine got its init
     * callback, so that each instance gets its callback only once.
     */
    private var readyRecognizer: SpeechRecognizer? = null
    private var initializedTts: TextToSpeech? = null

    // What the phone was last seen doing, to print only what changed.
    private var spokenCount = 0
    /**
     * How many of Telecom's recorded outgoing calls have already been printed.
     */
    private var outgoingCount = 0
    /**
     * Stays empty until the first report, so the first audio state seen is taken as a baseline and
     * not printed.
     */
    private var audioState = ""
    private var clip = ""
    /**
     * Maps each notification id to "title: text".
     */
    private var notifications = mapOf<Int, String>()
    /**
     * The lines printed by the current run; run clears it, so lines printed during construction
     * are not returned.
     */
    private val said = ArrayList<String>()

    init {
        // A new process: nothing of an earlier run is left.
        CallManager.allCalls.clear()
        CallManager.currentCall = null
        VoiceCommandService.isServiceRunning = false
        VoiceCommandService.isTtsActive = false
        VoiceCommandService.ttsStartTime = 0
        VoiceCommandService.ttsEndTime = 0
        // The phone's clock shows the real time, as a phone's does.
        // (Code in com.privilio reads Robolectric's clock from System; Instant reads the real one.)
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()))
        // Registers the SystemProviders content provider under its authorities, so that resolver
        // inserts and queries reach it.
        Robolectric.buildContentProvider(SystemProviders::class.java).create(SystemProviders.AUTHORITIES)
        // A speech recognizer and a text-to-speech engine are present, as on a phone.
        val recognizer = ComponentName("com.android.speech", "com.android.speech.RecognitionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        // The intent filter lets the recognizer be found when the RecognitionService interface is
        // queried. VoiceTest removes it to reach the unavailable case.
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))

        // The phone's SMS service: the first SIM sends SMS by default.
        val smsBinder = Binder()
        // Answers asBinder. It gives the first SIM's subscription id as the preferred one, or -1
        // when there is no SIM, reports IMS as unsupported, and returns null for every other
        // method.
        val sms = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.name) {
                "asBinder" -> smsBinder
                "getPreferredSmsSubscription" -> sims.firstOrNull()?.subscriptionId ?: -1
                "isImsSmsSupportedForSubscriber" -> false
                else -> null
            }
        } as ISms
        // Attaching the interface makes a local lookup on the binder return the proxy itself.
        smsBinder.attachInterface(sms, ISms::class.java.name)
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)

        // setup takes the activity through create, start and resume, as a launch does.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        inCall = Robolectric.buildService(MyInCallService::class.java).create().bind().get()
        // The React context must exist once the activity is set up; otherwise construction fails.
        context = (app as ReactApplication).reactNativeHost.currentReactContext ?: error("no React context")
        module = context.getNativeModule("CallModule") ?: error("CallModule is not registered")
        // Gives startup its second, and records the first baselines for audio, notifications and
        // clipboard.
        settle(null)
    }

    /** Plays one script line; returns what it printed: its promise's outcome, what the phone did. */
    fun run(line: String): List<String> {
        println("> $line")
        said.clear()
        // A failing line prints its cause, which for a reflective call is the module's own
        // exception, and settle still runs.
        val promise = try {
            play(line)
        } catch (e: Exception) {
            say("error ${e.cause ?: e}")
            null
        }
        settle(promise)
        return said.toList()
    }

    private fun say(text: String) {
        println(text)
        said.add(text)
    }

    private fun play(line: String): ScriptPromise? {
        val command = line.substringBefore(' ')
        // Empty when the line has no space.
        val rest = line.substringAfter(' ', "").trim()
        // A word is a run of characters without spaces, in which quoted parts may hold spaces; the
        // quotes are then removed. For example, name="Bob Stone" becomes name=Bob Stone.
        val words = Regex("""(?:[^\s"]+|"[^"]*")+""").findAll(rest).map { it.value.replace("\"", "") }.toList()
        when (command) {
            "grant" -> {
                shadowOf(app).grantPermissions(*words.map { "android.permission.$it" }.toTypedArray())
                // The permission dialog covers the app; it resumes when the dialog closes.
                activity.pause().resume()
            }
            "insert" -> {
                val values = ContentValues()
                // The first word is the URI, and every later word is key=value, split at the first
                // "=".
                for (pair in words.drop(1)) values.put(pair.substringBefore('='), pair.substringAfter('='))
                say("inserted ${app.contentResolver.insert(Uri.parse(words[0]), values)}")
            }
            "install" -> install(words[0])
            "sim" -> addSim(words[0].toInt(), words[1].toInt(), words[2], words[3])
            "ring" -> addCall(words[0], Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)
            "dial" -> addCall(words[0], Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING)
            "state" -> {
                val call = calls.lastOrNull() ?: error("no call")
                // Takes a number or a Call state name, for example "active" becomes STATE_ACTIVE.
                // An unknown name throws, and the exception prints as an error.
                val state = words[0].toIntOrNull() ?: Call::class.java.getField("STATE_${words[0].uppercase()}").getInt(null)
                shadowOf(call).setState(state)
                // The state is set before the callbacks fire, so listeners read the new state.
                shadowOf(call).triggerStateChanged(state)
                // Telecom removes a call once it is disconnected.
                if (state == Call.STATE_DISCONNECTED) {
                    calls.remove(call)
                    shadowOf(inCall).removeCall(call)
                    inCall.onCallRemoved(call)
                }
            }
            "hear", "partial" -> {
                // Results go only to the newest recognizer. If it is destroyed or no voice service
                // is running, nothing is delivered.
                val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
                if (recognizer == null || shadowOf(recognizer).isDestroyed || voice == null) {
                    say("nobody is listening")
                    return null
                }
                val results = Bundle().apply {
                    // The alternatives, split at "|" and trimmed, become the result list in their
                    // given order.
                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(rest.split('|').map { it.trim() }))
                }
                if (command == "hear") shadowOf(recognizer).triggerOnResults(results) else shadowOf(recognizer).triggerOnPartialResults(results)
            }
            "file" -> {
                val file = File(music(), words[0])
                // The file holds only the text after its name.
                file.writeText(rest.substringAfter(' ', ""))
                // The media player and the metadata reader take it for a one-minute recording.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
                ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
                say("file ${file.absolutePath}")
            }
            else -> {
                if (!command.startsWith("CallModule.")) error("unknown line: $command")
                // $MUSIC is replaced before the JSON is parsed, so scripts can name recorded
                // files.
                return callModule(command.substringAfter('.'), rest.replace("\$MUSIC", music().absolutePath))
            }
        }
        return null
    }

    /** The app's Music folder, where its recordings are. */
    private fun music() = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.apply { mkdirs() }

    /** A JS call: the arguments are JSON values separated by commas, the promise comes last. */
    private fun callModule(name: String, json: String): ScriptPromise? {
        // Takes the first public annotated method with that name, so overloads are not told apart.
        val method = module.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: error("CallModule has no @ReactMethod $name")
        // An empty argument text gives an empty array.
        val args = JSONArray("[$json]")
        var promise: ScriptPromise? = null
        // The parameter index is also the index into the JSON array, so the Promise has to come
        // last, as the doc says. Extra JSON values are ignored.
        val values = method.parameterTypes.mapIndexed { i, type ->
            when {
                type == Promise::class.java -> ScriptPromise().also { promise = it }
                i >= args.length() -> error("$name takes ${method.parameterCount} arguments")
                type == String::class.java -> args.getString(i)
                type == Double::class.javaPrimitiveType -> args.getDouble(i)
                type == Int::class.javaPrimitiveType -> args.getInt(i)
                type == Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                type == ReadableMap::class.java -> readableMap(args.getJSONObject(i))
                else -> error("unsupported argument type $type")
            }
        }
        // An exception thrown inside the method arrives wrapped, and run prints its cause.
        method.invoke(module, *values.toTypedArray())
        // Null when the method takes no promise, so settle does not wait.
        return promise
    }

    private fun readableMap(json: JSONObject) = JavaOnlyMap().apply {
        // Every value is read as a string, so a number such as 5 becomes "5".
        for (key in json.keys()) putString(key, json.getString(key))
    }

    /** An app with a launcher activity and an icon. */
    private fun install(packageName: String) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; name = packageName }
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(info)
        val launcher = ComponentName(packageName, "$packageName.MainActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        pm.setApplicationIcon(packageName, BitmapDrawable(app.resources, icon))
        say("installed $packageName")
    }

    /** An active SIM and its call-capable phone account, whose id is the subscription id. */
    private fun addSim(slot: Int, subscriptionId: Int, carrier: String, number: String) {
        sims.add(SubscriptionInfoBuilder.newBuilder().setId(subscriptionId).setSimSlotIndex(slot)
            .setCarrierName(carrier).setDisplayName(carrier).setNumber(number).setIccId("8900$subscriptionId").buildSubscriptionInfo())
        val subscriptions = app.getSystemService(SubscriptionManager::class.java)
        shadowOf(subscriptions).setActiveSubscriptionInfoList(sims)
        shadowOf(subscriptions).setPhoneNumber(subscriptionId, number)

        // The account id is the subscription id as text, and outgoing calls print it as their
        // account.
        val handle = PhoneAccountHandle(ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), subscriptionId.toString())
        val telecom = app.getSystemService(TelecomManager::class.java)
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, carrier)
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
            .addSupportedUriScheme(PhoneAccount.SCHEME_TEL).setAddress(Uri.fromParts("tel", number, null)).build())
        shadowOf(telecom).enablePhoneAccount(handle, true)
        // Links the account to its subscription for telephony lookups.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setPhoneAccountHandleSubscriptionId(handle, subscriptionId)
        simAccounts.add(handle)
        say("sim $slot ${handle.id} $carrier $number")
    }

    /** A call as Telecom hands it to the in-call service; what the app asks of it is printed. */
    private fun addCall(number: String, state: Int, direction: Int) {
        // The id comes from the number of live calls, and disconnected calls are removed. So
        // "ring", then "state disconnected", then "ring" again gives call1 twice.
        val id = "call${calls.size + 1}"
        // Prints each request the app makes of Telecom, other than asBinder, with its arguments,
        // for example "telecom answerCall call1 0", and returns null.
        val telecom = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
            if (method.name != "asBinder") say("telecom ${method.name} ${args.orEmpty().joinToString(" ")}")
            null
        } as IInCallAdapter
        val phone = ReflectionHelpers.getField<Phone>(inCall, "mPhone")
        val call = ReflectionHelpers.callConstructor(Call::class.java,
            ClassParameter.from(Phone::class.java, phone), ClassParameter.from(String::class.java, id),
            ClassParameter.from(InCallAdapter::class.java, InCallAdapter(telecom)),
            ClassParameter.from(String::class.java, app.packageName), ClassParameter.from(Int::class.javaPrimitiveType, 35))
        // The handle is the number as a tel URI. The account is the first SIM's handle, or null
        // when there is none, and the call is audio-only.
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
            .setAccountHandle(simAccounts.firstOrNull()).setCallDirection(direction).setVideoState(VideoProfile.STATE_AUDIO_ONLY)
            .setState(state).build())
        shadowOf(call).setState(state)
        calls.add(call)
        shadowOf(inCall).addCall(call)
        // The call is added to the service first, so that the service's list of calls already
        // contains it when onCallAdded runs.
        inCall.onCallAdded(call)
    }

    /**
     * Runs the main looper until the promise settles (the module's background work included), then
     * lets a second of the phone's time pass, and prints what the phone was asked to do.
     */
    fun settle(promise: ScriptPromise? = null) {
        // The wait is at most ten seconds of real time; a promise still open then prints
        // "pending".
        val deadline = Instant.now().plusSeconds(10)
        do {
            pump()
            if (promise == null || promise.outcome != null) break
            // The pause gives the module's background threads time to settle the promise.
            Thread.sleep(5)
        } while (Instant.now() < deadline)
        promise?.let { say(it.outcome ?: "pending") }
        // Ten steps of 100 ms make one second of the phone's time, which is what puts script lines
        // one second apart.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            pump()
        }
        report()
    }

    /** Plays the system: services start and stop, the speech engines come up. */
    private fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val system = shadowOf(app)
        while (true) {
            val intent = system.nextStartedService ?: break
            say("service started ${intent.component?.className}")
            if (intent.component?.className != VoiceCommandService::class.java.name) continue
            // A controller that already exists is reused, so a repeated start only delivers
            // another start command, as on Android.
            val running = voice ?: Robolectric.buildService(VoiceCommandService::class.java, intent).create().also { voice = it }
            running.startCommand(0, 1)
            // A service that stopped itself during its start command is destroyed here.
            if (shadowOf(running.get()).isStoppedBySelf) stopVoice()
        }
        while (true) {
            val intent = system.nextStoppedService ?: break
            say("service stopped ${intent.component?.className}")
            if (intent.component?.className == VoiceCommandService::class.java.name) stopVoice()
        }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Each new engine gets a successful init once.
        if (tts != null && tts !== initializedTts) {
            initializedTts = tts
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The ready callback waits until listening has started, which means a recognizer intent
        // has been set, and fires once per recognizer.
        if (recognizer != null && recognizer !== readyRecognizer && shadowOf(recognizer).lastRecognizerIntent != null && !shadowOf(recognizer).isDestroyed) {
            readyRecognizer = recognizer
            shadowOf(recognizer).triggerOnReadyForSpeech(Bundle())
        }
        // Runs the work posted by those callbacks.
        looper.idle()
    }

    private fun stopVoice() {
        // destroy runs the service's onDestroy.
        voice?.destroy()
        voice = null
    }

    private fun report() {
        // Prints every activity started since the last report.
        while (true) say("activity started ${describe(shadowOf(app).nextStartedActivity ?: break)}")

        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Prints only the calls added since the last report, each as its number without the "tel:"
        // scheme.
        for (placed in telecom.allOutgoingCalls.drop(outgoingCount)) {
            say("call placed ${placed.address.schemeSpecificPart} account ${placed.phoneAccount?.id}")
        }
        outgoingCount = telecom.allOutgoingCalls.size

        // Every SmsManager made so far, for any context and subscription.
        for (sms in ReflectionHelpers.getStaticField<Map<*, SmsManager>>(SmsManager::class.java, "sSubInstances").values) {
            val shadow = shadowOf(sms)
            shadow.lastSentTextMessageParams?.let { say("sms sent to ${it.destinationAddress} (subscription ${sms.subscriptionId}): ${it.text}") }
            shadow.lastSentMultipartTextMessageParams?.let { say("sms sent to ${it.destinationAddress} (subscription ${sms.subscriptionId}) in ${it.parts.size} parts: ${it.parts.joinToString("")}") }
            shadow.clearLastSentTextMessageParams()
            shadow.clearLastSentMultipartTextMessageParams()
        }

        val state = inCall.callAudioState
        val audio = "mute ${state.isMuted}, audio route ${CallAudioState.audioRouteToString(state.route)}"
        // Only a change is printed; the first reading just sets the baseline.
        if (audio != audioState && audioState.isNotEmpty()) say(audio)
        audioState = audio

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.associate {
            it.id to "${it.notification.extras.getCharSequence("android.title")}: ${it.notification.extras.getCharSequence("android.text")}"
        }
        // A notification id whose text changed prints as posted again.
        posted.filter { notifications[it.key] != it.value }.forEach { say("notification posted ${it.key} ${it.value}") }
        // An id that is gone prints as cancelled, with its last text.
        notifications.keys.filter { it !in posted }.forEach { say("notification cancelled $it ${notifications[it]}") }
        notifications = posted

        val spoken = initializedTts?.let { shadowOf(it).spokenTextList }.orEmpty()
        // Prints only the lines spoken since the last report.
        spoken.drop(spokenCount).forEach { say("spoken $it") }
        spokenCount = spoken.size

        val text = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        // Clearing the clipboard also prints, as "clipboard " with nothing after it.
        if (text != clip) say("clipboard $text")
        clip = text
    }

    private fun describe(intent: Intent): String {
        // Joins the action, categories, data, type, the component in short form or else the
        // package, and the extras, with nested intents in brackets. The app's launcher gives
        // "android.intent.action.MAIN android.intent.category.LAUNCHER
        // com.privilio/.MainActivity".
        val parts = mutableListOf(intent.action ?: "")
        intent.categories?.let { parts.addAll(it) }
        intent.data?.let { parts.add(it.toString()) }
        intent.type?.let { parts.add("type $it") }
        intent.component?.let { parts.add(it.flattenToShortString()) } ?: intent.`package`?.let { parts.add("package $it") }
        intent.extras?.let { extras ->
            for (key in extras.keySet()) {
                @Suppress("DEPRECATION")
                val value = extras.get(key)
                parts.add("$key=" + when (value) {
                    is Intent -> "[${describe(value)}]"
                    is Array<*> -> value.joinToString(",", "[", "]")
                    else -> value.toString()
                })
            }
        }
        return parts.joinToString(" ")
    }
}
