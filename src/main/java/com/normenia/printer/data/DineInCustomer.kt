/*
 * Builds the dine-in header; its title appends " - " and the table code to the localized dine-in
 * label, so table A3 ends in "- A3".
 */
package com.normenia.printer.data

import android.content.Context
import com.normenia.linkposlite.R
import com.normenia.printer.data.dto.OrderDetails

class DineInCustomer(
    ctx: Context,
    order: OrderDetails,
) :
    CustomerPrintDetails(
        ctx,
        orderNumber = order.orderNumber,
        createdTime = order.createdAt,
        title = ctx.getString(R.string.dineInOrder) +
            " - " +
            (order.tableCode),
        timeTitle = ctx.getString(R.string.time)
    )
