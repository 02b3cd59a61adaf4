/*
 * Describes one printer: id, connection type, address, port, extra text, width.
 */
package com.normenia.printer.device

import java.util.UUID

data class PrinterMeta(
        val id: UUID,
        val type: PrinterType,
        val address: String,
        val port: Int = 0,
        var extra: String = "",
        val width: Int = 320
)
