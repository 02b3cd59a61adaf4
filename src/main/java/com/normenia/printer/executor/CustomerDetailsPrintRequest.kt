/*
 * Writes the customer header of an order into a buffer of printer commands. It can start with a QR
 * code of the order uuid, then prints the title and order number in a larger font. After that come
 * the takeaway or delivery contact lines and a labelled time. Everything goes to the caller's
 * output stream in order, and flushing is left to the caller.
 */
package com.normenia.printer.executor

import com.normenia.printer.command.EscPosCommands
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.data.CustomerPrintDetails
import com.normenia.printer.data.dto.OrderDetails
import com.normenia.utils.TimeUtil
import java.io.ByteArrayOutputStream
import java.sql.Timestamp

class CustomerDetailsPrintRequest(
    val data: CustomerPrintDetails,
    printerWidth: Int,
    val order: OrderDetails,
    val printQrcode : Boolean,
    val gridConfig: List<PrintCommands.GridConfig> = OrderItemPrintRequest.orderItemGridConfig
) : PrintRequest<CustomerPrintDetails>(printerWidth = printerWidth) {

    /**
     * Picks the time by priority: takeaway time first, then delivery time, then the order's
     * created time. The chosen value is passed to Timestamp as epoch milliseconds.
     */
    private fun getTime(data: CustomerPrintDetails): String {
        return when {
            data.takeaway != null -> TimeUtil.singleTimeFormat(Timestamp(data.takeaway.time))
            data.delivery != null -> TimeUtil.singleTimeFormat(Timestamp(data.delivery.time))
            else -> TimeUtil.singleTimeFormat(Timestamp(data.createdTime))
        }
    }

    override fun print(output: ByteArrayOutputStream) {
        if (printQrcode) output.write(PrintCommands.printQrcode(order.uuid))
        output.write(EscPosCommands.printFeedNLines(1))
        output.write(PrintCommands.printText(printerWidth, data.title, fontSize = 20))
        output.write(PrintCommands.printText(printerWidth, data.orderNumberTxt, fontSize = 20))
        output.write(EscPosCommands.printFeedNLines(1))
        // The provider line appears only when a takeaway exists and its provider is not blank, so
        // the !! below is reached only when the value is present.
        if (!data.takeaway?.deliveryProvider.isNullOrBlank())
            output.write(
                PrintCommands.printText(printerWidth, data.takeaway!!.deliveryProvider!!, 1, 10)
            )
        // Takeaway name and phone share one line, and the line is printed only when the name is
        // not blank.
        if (!data.takeaway?.name.isNullOrBlank())
            data.takeaway!!.run {
                output.write(
                    PrintCommands.printText(
                        printerWidth, "${this.name} ${this.phone}", 1, 10
                    )
                )
            }
        // A delivery with a non-blank name prints name, phone and a one-line address, each as a
        // separate text command.
        if (!data.delivery?.name.isNullOrBlank())
            data.delivery!!.run {
                output.write(PrintCommands.printText(printerWidth, this.name, 1, 10))
                output.write(PrintCommands.printText(printerWidth, this.phone, 1, 10))
                // The address is asserted non-null, so a delivery that has a name but no address
                // throws here.
                val address = "${this.address!!.address1} ${this.address.city} ${this.address.state} ${this.address.postCode}"
                output.write(PrintCommands.printText(printerWidth, address, 1, 10))
            }
        // The label and the formatted time are joined by a full-width colon on a single line.
        output.write(PrintCommands.printText(printerWidth, data.timeTitle + "：${getTime(data)}", 1, 10))
        output.write(EscPosCommands.printLineFeed())
    }


}
