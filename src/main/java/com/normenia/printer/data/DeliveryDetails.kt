package com.normenia.printer.data

import com.normenia.printer.data.dto.DeliveryDetails as DTODeliveryDetails

/**
 * Maps the delivery record onto the takeaway shape; a null expectArriveTime throws
 * NullPointerException.
 */
class DeliveryDetails(delivery: DTODeliveryDetails) : TakeawayDetails(
    customerName = delivery.name,
    phoneNumber = delivery.phone,
    timeToDelivery = delivery.expectArriveTime!!.time,
    customerAddress = delivery.address
)
