/*
 * Holds one order parsed from JSON by Jackson: identifiers, order type, client note, line items,
 * integer money totals, a Long creation time, and optional promotion, table, pickup, delivery and
 * transaction parts.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON keys are skipped instead of failing the parse; the key takeAwayDetail fills
 * pickupDetails and deliveryDetail fills deliveryDetails.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class OrderDetails(
    @JsonProperty("orderNumber")
    val orderNumber: String,
    @JsonProperty("type")
    val type: ORDER_TYPE,
    @JsonProperty("uuid")
    val uuid: String,
    @JsonProperty("clientNote")
    val clientNote: String,
    @JsonProperty("items")
    val items: List<OrderItem>,
    @JsonProperty("subtotal")
    val subtotal: Int,
    @JsonProperty("amount")
    val amount: Int,
    @JsonProperty("gstAmount")
    val gstAmount: Int,
    @JsonProperty("surcharge")
    val surcharge: Int,
    @JsonProperty("createdAt")
    val createdAt: Long,
    @JsonProperty("promotion")
    val promotion: PromotionOrVoucherInOrder? = null,
    @JsonProperty("tableCode")
    val tableCode: String?,
    @JsonProperty("takeAwayDetail")
    val pickupDetails: PickupDetails? = null,
    @JsonProperty("deliveryDetail")
    val deliveryDetails: DeliveryDetails? = null,
    @JsonProperty("transaction")
    val transaction: Transaction? = null
)
