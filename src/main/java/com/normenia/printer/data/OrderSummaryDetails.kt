/*
 * Summary-section view of an order whose getters read totals, note and transaction from it on each
 * access; showPricing defaults to true.
 */
package com.normenia.printer.data

import com.normenia.printer.data.dto.OrderDetails

data class OrderSummaryDetails (
    val order : OrderDetails,
    val showPricing : Boolean = true
) {
    val subtotal get() = order.subtotal
    val amount get() = order.amount
    val surcharge get() = order.surcharge
    val gstAmt get() = order.gstAmount
    val clientNote get() = order.clientNote
    /**
     * Null when the order has no promotion.
     */
    val promotion get() = order.promotion?.name
    fun getTransaction() = order.transaction
}
