/*
 * Builds the takeaway header from an order's pickup details with takeaway title and time labels; a
 * null pickupDetails throws NullPointerException through !!.
 */
package com.normenia.printer.data

import android.content.Context
import com.normenia.linkposlite.R
import com.normenia.printer.data.dto.OrderDetails

class PickupCustomer(
    ctx: Context,
    order: OrderDetails) :
    CustomerPrintDetails(
        ctx,
        orderNumber = order.orderNumber,
        order.createdAt,
        takeaway = PickupDetails(order.pickupDetails!!),
        title = ctx.getString(R.string.takeAwayOrder),
        timeTitle = ctx.getString(R.string.takeAwayTime)
    )
