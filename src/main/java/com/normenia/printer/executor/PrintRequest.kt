package com.normenia.printer.executor

import java.io.ByteArrayOutputStream

/**
 * Each request appends its own command bytes to a shared stream, so several requests can be
 * written one after another.
 */
sealed class PrintRequest<T>(val printerWidth: Int) {
    abstract fun print(output: ByteArrayOutputStream)
}

// `%.2f` is because of exact 2 fixed decimal places.
internal fun getDecimalPrice(price: Int) = String.format("%.2f", price.toDouble() / 100)
