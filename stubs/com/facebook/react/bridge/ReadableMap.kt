// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun getString(name: String): String?

    fun toHashMap(): HashMap<String, Any?>
}
