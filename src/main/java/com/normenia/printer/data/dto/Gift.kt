/*
 * JSON-bound gift line with product name, image URL, integer price and quantity; unknown fields
 * are ignored, and all four fields are non-nullable.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Gift(
    @JsonProperty("productName") var productName: String,
    @JsonProperty("imgUrl") var imgUrl: String,
    @JsonProperty("price") var price: Int,
    @JsonProperty("quantity") var quantity: Int
)
