// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react

/** The application that holds the React Native host. */
interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}
