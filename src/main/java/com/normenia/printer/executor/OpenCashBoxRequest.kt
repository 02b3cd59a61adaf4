/*
 * Writes only the cash-drawer opening command; the width is 0 because no text is laid out.
 */
package com.normenia.printer.executor

import com.normenia.printer.command.EscPosCommands
import java.io.ByteArrayOutputStream

class OpenCashBoxRequest :PrintRequest<Any>(printerWidth = 0){
    override fun print(output: ByteArrayOutputStream) {
        output.write(EscPosCommands.openCashBox())
    }


}
