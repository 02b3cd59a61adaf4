/*
 * Prints a block of order items. First comes a localized product and price heading row, then a
 * divider, then each item rendered by its own OrderItemPrintRequest into the same buffer, and then
 * a closing divider.
 */
package com.normenia.printer.executor

import android.content.Context
import com.normenia.linkposlite.R
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.OrderItemDetails
import java.io.ByteArrayOutputStream

class OrderItemDetailsPrintRequest(
    val ctx: Context,
    val data: List<OrderItemDetails>,
    printerWidth: Int,
    val gridConfig: List<PrintCommands.GridConfig> = OrderItemPrintRequest.orderItemGridConfig,
    val indentedConfig: List<PrintCommands.GridConfig> = OrderItemPrintRequest.indentedGridConfig
) : PrintRequest<OrderItemDetails>(printerWidth = printerWidth) {

    override fun print(output: ByteArrayOutputStream) {
        PrintCommands.run {
            output.write(printColumnText(printerWidth, listOf(ctx.getString(R.string.product),
                ctx.getString(R.string.price)), gridConfig, 10 ))
            output.write(printHorizontalDivider(printerWidth = printerWidth))
            // Items print in list order, and all of them share this request's width and grid
            // configs. An empty list leaves only the heading and two dividers.
            data.map { OrderItemPrintRequest(it, printerWidth = printerWidth ,gridConfig, indentedConfig)}
                .forEach { it.print(output = output) }
            output.write(printHorizontalDivider(printerWidth = printerWidth))
        }
    }

}
