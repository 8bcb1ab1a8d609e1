// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The React context. Each event sent to JS through RCTDeviceEventEmitter is kept in [events], in
 * order, and printed as `event <name> <JSON>`.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    val nativeModules = CopyOnWriteArrayList<NativeModule>()
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    private val eventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events.add(eventName to data)
            println("event $eventName ${Arguments.toJson(data)}")
        }
    }

    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(eventEmitter)

    fun getNativeModule(moduleName: String): NativeModule? = nativeModules.firstOrNull { it.getName() == moduleName }
}
