/*
 * Sealed base for takeaway data: customer name, phone, time, optional provider and address.
 */
package com.normenia.printer.data

import com.normenia.printer.data.dto.Address

sealed class TakeawayDetails(
    val name: String,
    val phone: String,
    val time: Long,
    val deliveryProvider: String? = null,
    val address: Address? = null,
)
