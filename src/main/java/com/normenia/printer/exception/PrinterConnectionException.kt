/*
 * An IOException for a failed printer connection, with an optional message and cause and a fixed
 * error code.
 */
package com.normenia.printer.exception

import java.io.IOException

class PrinterConnectionException(
    override val message: String? = null, override val cause: Throwable? = null
) : IOException() {
    companion object {
        const val code = "PRINTER_CONN_FAIL"
    }

}
