/*
 * Describes who collects an order and when, read from JSON; address, party size, pickup time and
 * delivery provider may each be null.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.sql.Timestamp

/**
 * Unknown keys are ignored, while customer name and phone are required as non-null strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PickupDetails(
    @JsonProperty("address")
    val address: Address?,
    @JsonProperty("customerName")
    val customerName: String,
    @JsonProperty("numberOfPeople")
    val numberOfPeople: Int?,
    @JsonProperty("phone")
    val phone: String,
    @JsonProperty("pickUpTime")
    val pickUpTime: Timestamp?,
    @JsonProperty("deliveryProvider")
    val deliveryProvider: String?,
)
