/*
 * Postal address with latitude and longitude, bound to JSON by Jackson; only address2 is declared
 * nullable.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Extra JSON fields are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Address(
    @JsonProperty("address1") var address1: String,
    @JsonProperty("address2") var address2: String?,
    @JsonProperty("city") var city: String,
    @JsonProperty("state") var state: String,
    @JsonProperty("postCode") var postCode: String,
    @JsonProperty("lat") var lat: Double,
    @JsonProperty("lng") var lng: Double
)
