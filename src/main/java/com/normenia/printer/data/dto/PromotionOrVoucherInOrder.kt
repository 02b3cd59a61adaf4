/*
 * Records a promotion or voucher read from JSON; discount may be null, while gift is a non-null
 * list that may be empty.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class PromotionOrVoucherInOrder(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("description")
    val description: String,
    @JsonProperty("discount")
    val discount: Discount?,
    @JsonProperty("gift")
    val gift: List<Gift>,
)
