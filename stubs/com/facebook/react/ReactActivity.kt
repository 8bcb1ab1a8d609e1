// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Plays React Native's part when the activity is created: it makes the React context, with this
 * activity as its current one until it is destroyed, and the native modules of the application's
 * packages.
 */
open class ReactActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = (application as ReactApplication).reactNativeHost
        val context = ReactApplicationContext(application)
        context.currentActivity = this
        for (reactPackage in host.getPackages()) {
            context.nativeModules.addAll(reactPackage.createNativeModules(context))
        }
        host.currentReactContext = context
    }

    override fun onDestroy() {
        val context = (application as ReactApplication).reactNativeHost.currentReactContext
        if (context?.currentActivity === this) context.currentActivity = null
        super.onDestroy()
    }
}
