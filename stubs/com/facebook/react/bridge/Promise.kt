// Stand-in for React Native: the part of its Java bridge that this project calls or overrides.
package com.facebook.react.bridge

/** The answer to a JS call: settled once, by resolve or reject. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)
}
