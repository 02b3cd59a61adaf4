/*
 * An IOException for a lost printer stream; the message is required, the cause optional, and it
 * has a fixed error code.
 */
package com.normenia.printer.exception

import java.io.IOException

class PrinterStreamLostException(
    override val message: String?,
    override val cause: Throwable? = null
) : IOException() {
    companion object {
        const val code = "PRINTER_STREAM_FAIL"
    }
}
