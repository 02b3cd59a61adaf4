/*
 * Builds the delivery header from an order and wraps its delivery details; a null deliveryDetails
 * throws NullPointerException through the !! operator.
 */
package com.normenia.printer.data

import android.content.Context
import com.normenia.linkposlite.R
import com.normenia.printer.data.dto.OrderDetails

class DeliveryCustomer(
    ctx: Context, order: OrderDetails
) : CustomerPrintDetails(
    ctx,
    order.orderNumber,
    order.createdAt,
    delivery = DeliveryDetails(order.deliveryDetails!!),
    title = ctx.getString(R.string.takeAwayOrder),
    timeTitle = ctx.getString(R.string.deliveryTime)
)
