// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}
