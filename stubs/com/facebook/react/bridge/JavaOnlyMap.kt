// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

/** A map kept in plain Java objects, in the order its keys were first put. */
class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)

    override fun getString(name: String) = values[name] as String?

    override fun putString(key: String, value: String?) { values[key] = value }

    override fun putDouble(key: String, value: Double) { values[key] = value }

    override fun putInt(key: String, value: Int) { values[key] = value }

    override fun putArray(key: String, value: WritableArray?) { values[key] = value }

    override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap<String, Any?>().also { copy ->
        values.forEach { (key, value) -> copy[key] = Arguments.toPlain(value) }
    }

    override fun toString() = Arguments.toJson(this)
}
