/*
 * Describes one order line: product, quantity, unit price, chosen option groups, and an optional
 * note and print zone.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored; status is a var, so it can be reassigned after parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class OrderItem(
    @JsonProperty("options")
    val options: List<OrderItemSelection>,
    @JsonProperty("product")
    val product: Product,
    @JsonProperty("quantity")
    val quantity: Int,
    @JsonProperty("status")
    var status: String,
    @JsonProperty("unitPrice")
    val unitPrice: Int,
    @JsonProperty("note")
    val note: String? = null,
    @JsonProperty("printZone")
    val printZone: PrintZone? = null
)
