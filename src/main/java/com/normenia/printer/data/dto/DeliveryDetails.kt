/*
 * Delivery recipient read from JSON by Jackson, with a nested Address; unknown fields are ignored.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.sql.Timestamp

/**
 * Only expectArriveTime is nullable, typed as java.sql.Timestamp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DeliveryDetails(
    @JsonProperty("name") val name: String,
    @JsonProperty("phone") val phone: String,
    @JsonProperty("expectArriveTime") val expectArriveTime: Timestamp?,
    @JsonProperty("address") val address: Address
)
