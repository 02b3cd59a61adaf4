/*
 * Prints an order as kitchen tickets, one per printer, and routes items by their print zone. Items
 * are grouped by zone, and each group goes to the configured default printer or to that zone's
 * printers. Each printer gets its own ticket, laid out for its width, with customer details, the
 * group's items in the kitchen grid, and a summary that is not a tax invoice. The bytes are built
 * synchronously and then sent in a background coroutine.
 */
package com.normenia.printer.executor

import android.content.Context
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.OrderItemDetails
import com.normenia.printer.data.OrderSummaryDetails
import com.normenia.printer.data.CustomerPrintDetails
import com.normenia.printer.data.processCustomerDetails
import com.normenia.printer.data.dto.OrderDetails
import com.normenia.printer.data.dto.OrderItem
import com.normenia.printer.device.Printer
import com.normenia.printer.device.PrinterPool
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PrintOrderExecutor(
    val ctx: Context,
    val printerPool: PrinterPool,
    val defaultPrinter: String,
    val order: OrderDetails,
) : PrintRequestExecutor() {
    @Throws(IOException::class)
    private fun printOnPrinter(
        customerDetails: CustomerPrintDetails,
        summary: OrderSummaryDetails,
        items: List<OrderItem>,
        printer: Printer
    ) {
        // Each call builds a fresh buffer, so tickets for different printers never share bytes.
        val output = ByteArrayOutputStream()

        val customerDetailsPrintDetails = CustomerDetailsPrintRequest(
            customerDetails,
            printer.meta.width,
            order,
            false
        )

        val orderItemPrints = items.map { OrderItemDetails(it) }
        val orderItems = OrderItemDetailsPrintRequest(
            ctx,
            orderItemPrints,
            printer.meta.width, OrderItemPrintRequest.kitchenGridConfig,
            OrderItemPrintRequest.kitchenIndentedGridConfig
        )

        val orderSummary = OrderSummaryPrintRequest(ctx, summary, printer.meta.width, false)
        val requests = listOf(
            customerDetailsPrintDetails,
            orderItems,
            orderSummary,
        )
        // The built-in printer never sounds the buzzer; all other printers beep before the ticket.
        if (printer.meta.id.toString() != PrinterPool.INNER_PRINTER_UUID) {
            output.write(PrintCommands.soundBuzzer())
        }
        requests.forEach { it.print(output) }
        output.write(PrintCommands.feedAndCut())
        // Sending runs on GlobalScope, so execute returns before the printer has processed the
        // ticket and does not wait for it.
        GlobalScope.launch {
            printer.process(output);
        }
    }

    @Throws(IOException::class)
    override fun execute() {
        // Items without a zone share the key default. A UUID's string form never equals that key,
        // so the keys cannot clash.
        val itemGroups = order.items.groupBy { it.printZone?.uuid?.toString() ?: "default" }
        for ((zoneUUID, items) in itemGroups) {
            val printers = if (zoneUUID == "default") {
              // UUID.fromString throws IllegalArgumentException when defaultPrinter is not a valid
              // UUID. This string is parsed again for every zone group.
              listOf(  this.printerPool.getPrinter(UUID.fromString(this.defaultPrinter)))
            } else {
                printerPool.getPrintersByZone(zoneUUID, UUID.fromString(this.defaultPrinter))
            }
            printers.forEach {
                printOnPrinter(
                    processCustomerDetails(ctx, order),
                    OrderSummaryDetails(order, false),
                    items,
                    it,
                )
            }
        }
    }
}
