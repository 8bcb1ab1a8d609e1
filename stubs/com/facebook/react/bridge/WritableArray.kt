// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

interface WritableArray {
    fun pushString(value: String?)

    fun pushMap(value: WritableMap?)

    fun toArrayList(): ArrayList<Any?>
}
