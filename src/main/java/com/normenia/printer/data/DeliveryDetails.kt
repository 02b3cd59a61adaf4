/*
 * Adapts DTO delivery details into the takeaway shape plus an address; a null expectArriveTime
 * throws NullPointerException.
 */
package com.normenia.printer.data

import com.normenia.printer.data.dto.DeliveryDetails as DTODeliveryDetails

class DeliveryDetails(delivery: DTODeliveryDetails) : TakeawayDetails(
    name = delivery.name,
    phone = delivery.phone,
    time = delivery.expectArriveTime!!.time,
    address = delivery.address
)
