/*
 * Holds one payment record, read from JSON with unknown keys ignored: a whole-number amount and
 * the method as free-form text.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Transaction(
    @JsonProperty("amount")
    val amount: Int,
    @JsonProperty("method")
    val method: String,
)
