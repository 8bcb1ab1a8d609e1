// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

object Arguments {
    fun createMap(): WritableMap = JavaOnlyMap()

    fun createArray(): WritableArray = JavaOnlyArray()

    /** Nested maps and arrays as HashMaps and ArrayLists, as React Native hands them to JS. */
    internal fun toPlain(value: Any?): Any? = when (value) {
        is ReadableMap -> value.toHashMap()
        is WritableArray -> value.toArrayList()
        else -> value
    }

    /** The JSON text that JS would receive for a value sent over the bridge. */
    fun toJson(value: Any?): String = when (value) {
        is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
        is WritableArray -> JSONArray(value.toArrayList()).toString()
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
