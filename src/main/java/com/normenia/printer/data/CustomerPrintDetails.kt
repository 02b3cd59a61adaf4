/*
 * Sealed base for customer header variants, holding order number, creation time, titles and
 * optional pickup or delivery details.
 */
package com.normenia.printer.data

import android.content.Context

sealed class CustomerPrintDetails(
    ctx: Context,
    val orderNumber: String,
    val createdTime: Long,
    val timeBefore: Long = 0,
    val takeaway: TakeawayDetails? = null,
    val delivery: DeliveryDetails? = null,
    val title: String,
    val timeTitle: String,
) {
    val orderNumberTxt = "$orderNumber"
}
