// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)

    fun putDouble(key: String, value: Double)

    fun putInt(key: String, value: Int)

    fun putArray(key: String, value: WritableArray?)
}
