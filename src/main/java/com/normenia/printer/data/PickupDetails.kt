package com.normenia.printer.data

import com.normenia.printer.data.dto.PickupDetails as DTOPickupDetails

/**
 * A null pickUpTime throws NullPointerException; deliveryProvider fills postmates.
 */
class PickupDetails(takeaway: DTOPickupDetails) :
    TakeawayDetails(
        customerName = takeaway.customerName,
        phoneNumber = takeaway.phone,
        timeToDelivery = takeaway.pickUpTime!!.time,
        postmates = takeaway.deliveryProvider
    )
