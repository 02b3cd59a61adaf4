/*
 * Maps an order to the customer header variant that matches its type; types other than the three
 * handled throw UnsupportedOperationException.
 */
package com.normenia.printer.data

import android.content.Context
import com.normenia.printer.data.dto.ORDER_TYPE
import com.normenia.printer.data.dto.OrderDetails

fun processCustomerDetails(ctx: Context, order: OrderDetails): CustomerPrintDetails = when (order.type) {
    ORDER_TYPE.DINEIN -> DineInCustomer(ctx, order)
    ORDER_TYPE.TAKEAWAY -> PickupCustomer(ctx, order)
    ORDER_TYPE.DELIVERY -> DeliveryCustomer(ctx, order)
    else -> throw UnsupportedOperationException("Unknown order type detected")
}
