/*
 * Formats a count of cents as units and cents, so 1205 gives 12.05.
 */
package com.normenia.utils

object PaymentUtil {
    fun getAmountDisplayString(amount : Long) : String{
        return (amount / 100).toString() + "." + (amount % 100).toString().padStart(2, '0')
    }
}
