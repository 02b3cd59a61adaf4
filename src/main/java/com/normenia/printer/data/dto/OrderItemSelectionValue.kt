/*
 * Models one selected option on an order item, bound from the JSON keys named in each parameter's
 * annotation.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Extra JSON keys are ignored, and only abbreviation may be left out, in which case it becomes
 * null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class OrderItemSelectionValue(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("value")
    val value: String,
    @JsonProperty("price")
    val price: Int,
    @JsonProperty("quantity")
    val quantity: Int,
    @JsonProperty("abbreviation")
    val abbreviation: String? = null,
)
