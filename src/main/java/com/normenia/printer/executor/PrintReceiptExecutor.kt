/*
 * Prints a customer receipt on one printer: centred justification, an optional store header,
 * customer details with an optional QR code, item lines and the pricing summary, then a cut. All
 * bytes are built before execute returns, and they are sent in a background coroutine.
 */
package com.normenia.printer.executor

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.OrderItemDetails
import com.normenia.printer.data.OrderSummaryDetails
import com.normenia.printer.data.StoreDetails
import com.normenia.printer.data.processCustomerDetails
import com.normenia.printer.data.dto.OrderDetails
import com.normenia.printer.device.Printer
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PrintReceiptExecutor(
    val ctx: Context,
    val printer: Printer,
    val order: OrderDetails,
    private val isTaxInvoice: Boolean,
    val store: ReadableMap,
    val printQrcode: Boolean,
) : PrintRequestExecutor() {
    @Throws(IOException::class)
    override fun execute() {
        val output = ByteArrayOutputStream()

        // This is written before every section, so each section starts centred unless it changes
        // justification itself.
        output.write(PrintCommands.justify(1));
        val customerDetails = CustomerDetailsPrintRequest(
            processCustomerDetails(ctx, order),
            printer.meta.width,
            order,
            printQrcode
        )
        val storeDetails = StoreDetailsPrintRequest(StoreDetails(store), printer.meta.width)
        val orderItems = OrderItemDetailsPrintRequest(
            ctx,
            order.items.map { OrderItemDetails(it, 10) },
            printer.meta.width,
        )
        // isTaxInvoice also turns on the GST line in the summary.
        val orderSummary = OrderSummaryPrintRequest(
            ctx,
            OrderSummaryDetails(order),
            printer.meta.width,
            isTaxInvoice,
        )
        val requests = mutableListOf<PrintRequest<*>>()
        // store header only on tax invoices
        if (isTaxInvoice) {
            requests.add(storeDetails)
        }
        requests.addAll(listOf(customerDetails, orderItems, orderSummary));

        requests.forEach { it.print(output) }
        // The summary leaves the cut to its caller, so the receipt is cut here.
        output.write(PrintCommands.feedAndCut())

        // execute returns without waiting for the printer to finish.
        GlobalScope.launch {
            printer.process(output);
        }
    }
}
