package com.normenia.printer.data

import com.normenia.printer.data.dto.OrderItem

data class OrderItemDetails(val orderItem: OrderItem, val fontSize: Int = 20) {
    val product: String get() {
        return orderItem.product.name
    }

    val quantity: Int get() {
        return orderItem.quantity
    }

    fun getAbbreviation(): String? {
        return orderItem.product.abbreviation
    }

    val optionStr: String get() {
        // Options are joined one per line; selections within an option by commas, e.g. "Size:
        // Lx1,Mx2".
        return orderItem.options.joinToString("\n") { option ->
            // Zero-quantity selections are left out, commas and all, so output reads "Lx1".
            val str = option.selections.filter { it.quantity != 0 }.joinToString(",") {
                "${it.abbreviation ?: it.name}x${it.quantity}"
            }
            // An option drops its label when every selection is empty; its line still leaves an
            // empty slot.
            if (str.isEmpty()) {
                ""
            } else {
                "${option.abbreviation ?: option.name}: $str"
            }

        }
    }

    val unitPrice: Int get() {
        return orderItem.unitPrice
    }

    val note: String? get() {
        return orderItem.note
    }
}
