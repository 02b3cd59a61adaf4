/*
 * Describes one option group chosen on an order item, with min and max bounds, extra charge and
 * selected values.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored; extraCharge is a var that can change after parsing, and abbreviation
 * may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class OrderItemSelection(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("code")
    val code: String,
    @JsonProperty("min")
    val min: Int,
    @JsonProperty("max")
    val max: Int,
    @JsonProperty("extraCharge")
    var extraCharge: Int,
    @JsonProperty("selections")
    val selections: List<OrderItemSelectionValue>,
    @JsonProperty("abbreviation")
    val abbreviation: String? = null
)
