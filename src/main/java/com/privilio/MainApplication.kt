/*
 * Supplies the app's React Native host, whose package list holds CallPackage alone, the package
 * that contributes CallModule.
 */
package com.privilio

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(CallPackage())
    }
}
