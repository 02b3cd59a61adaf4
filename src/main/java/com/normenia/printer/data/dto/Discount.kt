/*
 * JSON-bound discount pairing a DISCOUNT_TYPE with an integer value; unknown fields are ignored.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Discount(
    @JsonProperty("type") var type: DISCOUNT_TYPE,
    @JsonProperty("value") var value: Int
)
