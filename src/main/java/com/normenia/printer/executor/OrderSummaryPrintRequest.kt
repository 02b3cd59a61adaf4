/*
 * Appends the closing totals block of a ticket to a shared byte stream: pricing lines first, then
 * an optional customer note and promotion, then spacing and a divider. Pricing is written only
 * when the summary allows it, and the GST line only for tax invoices. No cut command is written,
 * so the caller must add one after this block.
 */
package com.normenia.printer.executor

import android.content.Context
import com.normenia.linkposlite.R
import com.normenia.printer.command.EscPosCommands
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.OrderSummaryDetails
import java.io.ByteArrayOutputStream

class OrderSummaryPrintRequest(
    val ctx: Context,
    val summary: OrderSummaryDetails,
    printerWidth: Int,
    val isTaxInvoice: Boolean,
) : PrintRequest<OrderSummaryDetails>(printerWidth) {
    override fun print(output: ByteArrayOutputStream) {

        // When showPricing is false, the note, promotion and closing divider are still printed.
        if (summary.showPricing) {

            // Unlike the other pricing lines, the subtotal passes the extra arguments 2 and 10 to
            // printText.
            output.write(
                PrintCommands.printText(
                    printerWidth,
                    ctx.getString(R.string.subtotal) + "：" + "$" + getDecimalPrice(summary.subtotal),
                    2,
                    10,
                )
            )
            if (summary.surcharge > 0) {
                output.write(
                    PrintCommands.printText(
                        printerWidth,
                        ctx.getString(R.string.surcharge) + "：" + "$" + getDecimalPrice(
                            summary.surcharge
                        )
                    )
                )
            }
            // The discount is how far the subtotal plus surcharge exceeds the charged amount. For
            // example, subtotal 1000, surcharge 50 and amount 900 print -$ with 150. A difference
            // of zero or less prints no line.
            if (summary.subtotal - summary.amount + summary.surcharge > 0) {
                output.write(
                    PrintCommands.printText(
                        printerWidth,
                        ctx.getString(R.string.discounted) + "：" + "-$" + getDecimalPrice(
                            summary.subtotal - summary.amount + summary.surcharge
                        )
                    )
                )
            }
            output.write(
                PrintCommands.printText(
                    printerWidth,
                    ctx.getString(R.string.amount) + "：$" + getDecimalPrice(summary.amount)
                )
            )
            if (isTaxInvoice) {
                output.write(
                    PrintCommands.printText(
                        printerWidth,
                        ctx.getString(R.string.gst) + "：$" + getDecimalPrice(summary.gstAmt)
                    )
                )
            }
        }

        // Notes that are empty or only whitespace are skipped.
        if (!(summary.clientNote.isBlank())) {
            output.write(
                PrintCommands.printText(
                    printerWidth,
                    ctx.getString(R.string.clientNote) + ": " + summary.clientNote,
                    0,
                    10,
                )
            )
        }

        // Any non-null promotion is printed through its string form.
        if (summary.promotion != null) {
            output.write(
                PrintCommands.printText(
                    printerWidth,
                    ctx.getString(R.string.promotion) + ": " + summary.promotion,
                    0,
                    10,
                )
            )
        }

        output.write(EscPosCommands.printFeedNLines(1))
        output.write(PrintCommands.printHorizontalDivider(printerWidth))
        output.write(EscPosCommands.printFeedNLines(2))
    }
}
