/*
 * Builds a refund tax invoice: a centred store header with name, phone, ABN, address and time, a
 * dashed line, then the refunded amount and its GST as negative values, ending with a cut.
 * Failures while reading the header are logged and the header is skipped, so the amounts still
 * print.
 */
package com.normenia.printer.executor

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.NoSuchKeyException
import com.normenia.linkposlite.R
import com.normenia.printer.command.EscPosCommands
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.StoreDetails
import com.normenia.utils.TimeUtil
import java.io.ByteArrayOutputStream
import java.sql.Timestamp

class PrintRefundInvoiceRequest(
        val context: Context,
        val store: StoreDetails,
        val time: Timestamp,
        val amount: Int,
        printerWidth: Int,
) : PrintRequest<Any>(printerWidth) {
    companion object {
        /**
         * This tag is used by the log calls below. It can be read from outside but only set inside
         * this class.
         */
        var TAG: String = "PrintRefundInvoiceRequest"
            private set
    }

    override fun print(output: ByteArrayOutputStream) {
        // Centring is selected through EscPosCommands here, while the receipt uses
        // PrintCommands.justify.
        output.write(EscPosCommands.selectJustification(1))

        // The address keys are read first, so a missing key throws before any header line is
        // written and the whole header is left out.
        try {
            // A null address does not throw here. Each value becomes null, and the address line
            // prints it as text.
            val address1 = store.address?.getString("address1")
            val city = store.address?.getString("city")
            val state = store.address?.getString("state")
            val postCode = store.address?.getString("postCode")

            // store info
            output.write(PrintCommands.printText(printerWidth, "TAX INVOICE", 1, 20))
            output.write(PrintCommands.printText(printerWidth, store.name, 1, 10))
            output.write(
                    PrintCommands.printText(
                            printerWidth,
                            "TEL: " + store.phone,
                            null,
                            10,
                    ),
            )
            output.write(
                    PrintCommands.printText(
                            printerWidth,
                            "ABN: " + store.abn,
                            null,
                            10,
                    ),
            )
            output.write(
                    PrintCommands.printText(
                            printerWidth,
                            "$address1\n$city $state $postCode",
                    ),
            );
            output.write(PrintCommands.printText(printerWidth, TimeUtil.singleTimeFormat(time)))

        } catch (e: NoSuchKeyException) {
            Log.e(TAG, "Cannot get store information.", e);
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cannot get store information.", e);
        }

        // Dash line
        output.write(PrintCommands.printText(printerWidth, "---".repeat(10)))

        // Both amount lines show the refund as negative by putting -$ before the positive value
        // from getDecimalPrice. The dash line above is always 30 characters, whatever printerWidth
        // is.
        output.write(
                PrintCommands.printText(
                        printerWidth,
                        context.getString(R.string.amount) + "：" + "-$" + getDecimalPrice(amount)
                )
        )
        // The amount includes GST, so GST is one eleventh of it to the nearest cent: 1234 gives
        // 112.18, printed from 112.
        output.write(
                PrintCommands.printText(
                        printerWidth,
                        context.getString(R.string.gst) + "：" + "-$" + getDecimalPrice(Math.round(amount / 11.0).toInt())
                )
        )

        // This request writes its own cut, unlike the order summary block.
        output.write(PrintCommands.feedAndCut())
    }
}
