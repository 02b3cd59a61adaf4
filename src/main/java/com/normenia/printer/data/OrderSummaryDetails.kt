package com.normenia.printer.data

import com.normenia.printer.data.dto.OrderDetails

/**
 * Thin accessors over the order; showPricing defaults to true and nothing here reads it.
 */
data class OrderSummaryDetails (
    val order : OrderDetails,
    val showPricing : Boolean = true
) {
    fun getSubtotal() = order.subtotal
    fun getAmount() = order.amount
    fun getSurcharge() = order.surcharge
    fun getGstAmt() = order.gstAmount
    fun getClientNote() = order.clientNote
    fun getPromotion() = order.promotion?.name
    fun getTransaction() = order.transaction
}
