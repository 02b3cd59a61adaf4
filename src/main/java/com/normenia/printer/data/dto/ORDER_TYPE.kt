/*
 * Order kinds with one-letter codes; DELIVERY maps to E, and DINEIN to D.
 */
package com.normenia.printer.data.dto

enum class ORDER_TYPE(charValue: String) {
    DINEIN("D"),
    TAKEAWAY("T"),
    DELIVERY("E"),
    BOOKING("B");

    var value: String = charValue
        internal set
}
