/*
 * Holds a product's name and whole-number price read from JSON; the abbreviation is optional and
 * defaults to null, and unknown keys are ignored.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Product(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("price")
    val price: Int,
    @JsonProperty("abbreviation")
    val abbreviation: String? = null,
)
