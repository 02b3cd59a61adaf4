/*
 * Prints one plain text string as a print request by writing the printText command bytes for the
 * text into the shared output stream, followed by the feed-and-cut command.
 */
package com.normenia.printer.executor

import com.normenia.printer.command.PrintCommands

import java.io.ByteArrayOutputStream

/**
 * Print plain text.
 */
class PrintTextRequest(
    val text: String,
    printerWidth: Int
): PrintRequest<Any>(printerWidth) {

    override fun print(output: ByteArrayOutputStream) {
        // The text block is written before the feed and cut, so the paper is cut only after the
        // text.
        output.write(PrintCommands.printText(
            printerWidth,
            text,
            1,
            12
        ))

        // feed and cut paper.
        output.write(PrintCommands.feedAndCut())
    }
}
