/*
 * Renders one order item as column rows: the product with its line total, then optional indented
 * rows for options and note. The same item font size applies to every row. The companion object
 * holds default column layouts that other requests reuse, each built from two numbers per column.
 */
package com.normenia.printer.executor

import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.OrderItemDetails
import java.io.ByteArrayOutputStream

class OrderItemPrintRequest(
    val data: OrderItemDetails,
    printerWidth: Int,
    val gridConfig: List<PrintCommands.GridConfig> = orderItemGridConfig,
    val indentedConfig: List<PrintCommands.GridConfig> = indentedGridConfig
) : PrintRequest<OrderItemDetails>(printerWidth = printerWidth) {

    override fun print(output: ByteArrayOutputStream) {
        PrintCommands.run {
            // The line total is unit price times quantity; for example, 2.5 and 3 give 7.5 before
            // getDecimalPrice formats it behind the dollar sign.
            output.write(
                printColumnText(
                    printerWidth,
                    listOf(data.product, "$" + getDecimalPrice(data.unitPrice * data.quantity)),
                    gridConfig,
                    data.fontSize.toByte()
                )
            )
            // Option text goes in the second of four cells, so the empty first cell indents it
            // under indentedConfig.
            if (!data.optionStr.isNullOrBlank())
                output.write(
                    printColumnText(
                        printerWidth, listOf(
                            "",
                            data.optionStr,
                            "",
                            ""
                        ), indentedConfig, data.fontSize.toByte()
                    )
                )
            // The note row is built the same way and prints after the options row when both are
            // present.
            if (!data.note.isNullOrBlank())
                output.write(
                    printColumnText(
                        printerWidth, listOf(
                            "",
                            data.note!!,
                            "",
                            ""
                        ), indentedConfig , data.fontSize.toByte()
                    )
                )
        }
    }

    companion object {
        /**
         * The default two-column product and price layout, shared by the item list and customer
         * requests.
         */
        internal val orderItemGridConfig = listOf(
            PrintCommands.GridConfig(250 ,
                0),
            PrintCommands.GridConfig(70 , 2)
        )
        internal val indentedGridConfig = listOf(
            PrintCommands.GridConfig(30 , 0),
            PrintCommands.GridConfig(180 , 0),
            PrintCommands.GridConfig(40 , 2),
            PrintCommands.GridConfig(98 , 2))
        /**
         * The kitchen layouts are public, while the other two are internal to the module.
         */
        val kitchenGridConfig = listOf(
            PrintCommands.GridConfig(220 , 0)
        )
        val kitchenIndentedGridConfig = listOf(
            PrintCommands.GridConfig(20 , 0),
            PrintCommands.GridConfig(200 , 0),
            PrintCommands.GridConfig(20 , 2)
        )

    }

}
