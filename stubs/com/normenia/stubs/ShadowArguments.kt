/*
 * Stand-in for React Native's native runtime: Arguments.createMap/createArray give maps and arrays
 * backed by C++ (WritableNativeMap/Array), which can't load here. This Robolectric shadow, listed
 * in robolectric.properties, hands out React Native's own Java-only ones instead.
 */
package com.normenia.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
