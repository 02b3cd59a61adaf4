/*
 * Writes a store header block into the print output. It prints a fixed "TAX INVOICE" line, the
 * store name, the phone, and a business-number line whose label comes from the state. Two address
 * lines and a horizontal divider follow. Address fields are read by key from the optional address
 * map before anything is written.
 */
package com.normenia.printer.executor

import android.util.Log

import com.facebook.react.bridge.NoSuchKeyException
import com.normenia.printer.PrinterModule
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.StoreDetails
import com.normenia.utils.StoreUtil

import java.io.ByteArrayOutputStream

/**
 * Print store details at the top.
 */
class StoreDetailsPrintRequest(
    val data: StoreDetails,
    printerWidth: Int
): PrintRequest<StoreDetails>(printerWidth) {
    override fun print(output: ByteArrayOutputStream) {
        // Every address lookup happens before the first write, so a missing key
        // (NoSuchKeyException) leaves the output untouched; either caught exception is only
        // logged, never rethrown.
        try {
            val street = data.address?.getString("address1")
            val suburb = data.address?.getString("city")
            val state = data.address?.getString("state")
            val postCode = data.address?.getString("postCode")
            // The label printed in front of the ABN depends on the state value read above.
            val title = StoreUtil.getBnTitle(state)

            output.write(PrintCommands.printText(
                printerWidth,
                "TAX INVOICE",
                1,
                20
            ))
            output.write(PrintCommands.printText(
                printerWidth,
                data.name,
                1,
                10
            ))
            output.write(PrintCommands.printText(
                printerWidth,
                "TEL: ${data.phone}",
                fontSize = 10
            ))
            output.write(PrintCommands.printText(
                printerWidth,
                "$title: ${data.abn}",
                fontSize = 10
            ))
            // When address is null, each field is null and Kotlin interpolates it as text, so this
            // line prints "null null".
            output.write(PrintCommands.printText(
                printerWidth,
                "$street $suburb"
            ))
            output.write(PrintCommands.printText(
                printerWidth,
                "$state $postCode"
            ))
            // The divider closes the block and separates it from whatever is written to the output
            // next.
            output.write(PrintCommands.printHorizontalDivider(printerWidth))
        } catch (exception: NoSuchKeyException) {
            Log.e(PrinterModule.TAG, "Cannot get store information.", exception)
        } catch (exception: NullPointerException) {
            Log.e(PrinterModule.TAG, "Cannot get store information.", exception)
        }
    }
}
