/*
 * Discount kinds with letter codes; value is writable only within the module.
 */
package com.normenia.printer.data.dto

enum class DISCOUNT_TYPE(charValue: String) {
    PERCENTAGE("P"),
    UNIT("U");

    var value: String = charValue
        internal set
}
