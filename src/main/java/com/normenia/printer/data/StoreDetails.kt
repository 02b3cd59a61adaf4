/*
 * Exposes store fields from a React Native map, read again on each access; a missing required key
 * throws.
 */
package com.normenia.printer.data

import com.facebook.react.bridge.ReadableMap

data class StoreDetails(val store: ReadableMap) {
    val name: String get() = store.getString("name")!!
    val phone: String get() = store.getString("phone")!!
    val abn: String get() = store.getString("abn")!!
    /**
     * A missing location throws, while a missing address gives null.
     */
    val address: ReadableMap? get() = store.getMap("location")!!.getMap("address")
    val logoImgUrl: String get() = store.getString("logoImgUrl")!!
}
