package com.normenia.printer.data

import com.normenia.printer.data.dto.PickupDetails as DTOPickupDetails

/**
 * A null pickUpTime throws NullPointerException.
 */
class PickupDetails(takeaway: DTOPickupDetails) :
    TakeawayDetails(
        name = takeaway.customerName,
        phone = takeaway.phone,
        time = takeaway.pickUpTime!!.time,
        deliveryProvider = takeaway.deliveryProvider
    )
