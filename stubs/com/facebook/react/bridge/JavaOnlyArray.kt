// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

/** An array kept in plain Java objects. */
class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun pushString(value: String?) { values.add(value) }

    override fun pushMap(value: WritableMap?) { values.add(value) }

    override fun toArrayList() = ArrayList(values.map { Arguments.toPlain(it) })

    override fun toString() = Arguments.toJson(this)
}
