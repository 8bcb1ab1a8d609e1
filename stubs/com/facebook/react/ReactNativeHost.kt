// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

/** Lists the app's packages; keeps the React context that the activity made last. */
abstract class ReactNativeHost(val application: Application) {
    var currentReactContext: ReactApplicationContext? = null

    abstract fun getPackages(): List<ReactPackage>
}
