/*
 * Checks the ESC/POS bytes that each print request and the column and raster helpers produce,
 * without a printer. Each request is printed into a memory stream by bytes(), then decoded by
 * text() so that tests can look for the lines they expect. Orders come from JSON read by Jackson,
 * and store details come from React Native's Java-only maps.
 */
package com.normenia.printer.executor

import android.graphics.Bitmap
import android.graphics.Color
import com.facebook.react.bridge.JavaOnlyMap
import com.fasterxml.jackson.databind.ObjectMapper
import com.normenia.printer.command.PrintCommands
import com.normenia.printer.command.PrintCommands.GridConfig
import com.normenia.printer.data.OrderItemDetails
import com.normenia.printer.data.OrderSummaryDetails
import com.normenia.printer.data.StoreDetails
import com.normenia.printer.data.processCustomerDetails
import com.normenia.printer.data.dto.OrderDetails
import com.normenia.printer.device.Printer
import com.normenia.printer.device.PrinterMeta
import com.normenia.printer.device.PrinterType
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.sql.Timestamp
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrintRequestsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The cut command (GS V, m 66, feed 100) that a complete slip is expected to end with.
     */
    private val cut = byteArrayOf(0x1D, 'V'.code.toByte(), 66, 100)

    private fun bytes(request: PrintRequest<*>) = ByteArrayOutputStream().also { request.print(it) }.toByteArray()
    /**
     * Decoding as gb2312 is what lets full-width characters such as "：" and 中文 match. A different
     * charset would make those contains() checks fail.
     */
    private fun text(bytes: ByteArray) = String(bytes, Charset.forName("gb2312"))
    /**
     * Returns false when the array is shorter than the tail. Otherwise it compares only the last
     * tail.size bytes.
     */
    private fun ByteArray.endsWith(tail: ByteArray) = size >= tail.size && copyOfRange(size - tail.size, size).contentEquals(tail)

    /**
     * Jackson keeps the last value of a repeated key by default, so fields in extra such as
     * "items", "subtotal" or "clientNote" replace the defaults written before them.
     */
    private fun order(extra: String = "") = ObjectMapper().readValue("""{"orderNumber": "A-7", "uuid": "u-1",
        "clientNote": "", "subtotal": 1000, "amount": 1000, "gstAmount": 91, "surcharge": 0, "createdAt": 0,
        "tableCode": "T5", "items": [], $extra}""", OrderDetails::class.java)

    /**
     * address may be null. It is nested as location.address, as StoreDetails reads it.
     */
    private fun store(address: JavaOnlyMap?) = StoreDetails(JavaOnlyMap.of("name", "Noodle Bar", "phone", "0290000000",
        "abn", "12345", "location", JavaOnlyMap.of("address", address)))

    @Test
    fun refundInvoicePrintsStoreHeaderNegativeAmountAndGstThenCuts() {
        val address = JavaOnlyMap.of("address1", "1 George St", "city", "Sydney", "state", "NSW", "postCode", "2000")
        val slip = bytes(PrintRefundInvoiceRequest(app, store(address), Timestamp(0), 1234, 320))
        val printed = text(slip)
        // With an amount of 1234 cents, the expected GST of -$1.12 matches 1234 / 11 = 112.18,
        // kept as 112 cents.
        listOf("TAX INVOICE", "Noodle Bar", "TEL: 0290000000", "ABN: 12345", "1 George St\nSydney NSW 2000",
            "Amount：-$12.34", "GST：-$1.12").forEach { assertTrue(it, printed.contains(it)) }
        assertTrue(slip.endsWith(cut))

        // A missing store field ends the header there; the amounts still print.
        val noName = PrintRefundInvoiceRequest(app, StoreDetails(JavaOnlyMap.of("location", JavaOnlyMap())), Timestamp(0), 1234, 320)
        // The store map here has neither a name nor a phone, so no "TEL:" line is expected.
        val partial = text(bytes(noName))
        assertTrue(partial.contains("TAX INVOICE") && partial.contains("Amount：-$12.34"))
        assertFalse(partial.contains("TEL:"))
    }

    @Test
    fun cashDrawerIsKicked() {
        // ESC p on pin 0, with pulse times 25 and 250.
        assertArrayEquals(byteArrayOf(0x1B, 'p'.code.toByte(), 0, 25, 250.toByte()), bytes(OpenCashBoxRequest()))
    }

    @Test
    fun bitmapIsSentAsARasterImageOneBitADot() {
        // A 10×2 bitmap packs into 2 bytes a row, since 10 dots round up to 16 bits. Row 0 gives
        // 0x80 for dot 0 and 0x40 for dot 9, the second bit of byte two. Row 1 gives 0x40 for dot
        // 1, so dark grey prints as a dot.
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            setPixel(0, 0, Color.BLACK)
            setPixel(9, 0, Color.BLACK)
            setPixel(1, 1, Color.DKGRAY)
        }
        val printer = Printer(PrinterMeta(UUID.randomUUID(), PrinterType.BlueTooth, "00:00:00:00:00:00"))
        assertArrayEquals(
            byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, 2, 0, 2, 0, 0x80.toByte(), 0x40, 0x40, 0),
            PrintCommands.printRasterDataFromBitmap(printer, bitmap)
        )
    }

    @Test
    fun customerBlockFollowsTheOrderType() {
        // The same order JSON is parsed twice: once for processCustomerDetails and once for the
        // request itself.
        val dineIn = text(bytes(CustomerDetailsPrintRequest(processCustomerDetails(app, order(""""type": "DINEIN"""")), 320, order(""""type": "DINEIN""""), false)))
        assertTrue(dineIn.contains("Dine-in - T5") && dineIn.contains("A-7") && dineIn.contains("Time："))

        val takeaway = order(""""type": "TAKEAWAY", "takeAwayDetail": {"customerName": "Ann", "phone": "0400",
            "pickUpTime": 0, "deliveryProvider": "Uber Eats", "address": null, "numberOfPeople": null}""")
        val pickup = text(bytes(CustomerDetailsPrintRequest(processCustomerDetails(app, takeaway), 320, takeaway, true)))
        listOf("Takeaway", "Uber Eats", "Ann 0400", "Pick-up time：").forEach { assertTrue(it, pickup.contains(it)) }
        // This is the QR store-data command GS ( k. Its pL of 6 counts cn '1', fn 'P' and m '0'
        // plus the 3 bytes of "u-1".
        assertTrue("QR code of the order's uuid", pickup.contains("\u001D(k\u0006\u00001P0u-1"))

        val delivery = order(""""type": "DELIVERY", "deliveryDetail": {"name": "Bo", "phone": "0411", "expectArriveTime": 0,
            "address": {"address1": "2 Pitt St", "address2": null, "city": "Sydney", "state": "NSW", "postCode": "2000", "lat": 0, "lng": 0}}""")
        val delivered = text(bytes(CustomerDetailsPrintRequest(processCustomerDetails(app, delivery), 320, delivery, false)))
        listOf("Bo", "0411", "2 Pitt St Sydney NSW 2000", "Delivery time：").forEach { assertTrue(it, delivered.contains(it)) }

        val booking = order(""""type": "BOOKING"""")
        // An order type with no customer block makes processCustomerDetails throw instead of
        // printing.
        assertTrue(runCatching { processCustomerDetails(app, booking) }.exceptionOrNull() is UnsupportedOperationException)
    }

    @Test
    fun itemRowShowsTotalOptionsAndNote() {
        val item = order(""""type": "DINEIN", "items": [{"product": {"name": "Pho", "price": 1500}, "quantity": 2,
            "status": "NEW", "unitPrice": 1650, "note": "no onion", "options": [{"name": "Size", "code": "s", "min": 1,
            "max": 1, "extraCharge": 0, "selections": [{"name": "Large", "value": "L", "price": 150, "quantity": 1,
            "abbreviation": "L"}, {"name": "Small", "value": "S", "price": 0, "quantity": 0}]}]}]""").items.single()
        val printed = text(bytes(OrderItemPrintRequest(OrderItemDetails(item, 10), 320)))
        // $33.00 is the quantity 2 times unitPrice 1650, so the product price of 1500 plays no
        // part. "Small" has quantity 0 and is expected to be left out. "Large" prints by its
        // abbreviation with its quantity.
        listOf("Pho", "$33.00", "Size: Lx1 ", "no onion").forEach { assertTrue(it, printed.contains(it)) }
        assertFalse(printed.contains("Small"))
    }

    @Test
    fun summaryLinesFollowTheirConditions() {
        val full = order(""""type": "DINEIN", "subtotal": 1000, "surcharge": 200, "amount": 1100, "clientNote": "Allergy",
            "promotion": {"name": "Happy hour", "description": "", "discount": null, "gift": []}""")
        val all = text(bytes(OrderSummaryPrintRequest(app, OrderSummaryDetails(full), 320, true)))
        // The expected discount of $1.00 is subtotal 1000 plus surcharge 200, minus amount 1100.
        // GST $0.91 is the order's gstAmount of 91.
        listOf("Subtotal：$10.00", "Surcharge：$2.00", "Discount：-$1.00", "Amount：$11.00", "GST：$0.91",
            "Note: Allergy", "Promotion: Happy hour").forEach { assertTrue(it, all.contains(it)) }

        // A blank clientNote, no surcharge and an amount equal to the subtotal should give none of
        // the optional lines.
        val plain = text(bytes(OrderSummaryPrintRequest(app, OrderSummaryDetails(order(""""type": "DINEIN", "clientNote": " """")), 320, false)))
        assertTrue(plain.contains("Subtotal：$10.00") && plain.contains("Amount：$10.00"))
        listOf("Surcharge", "Discount", "GST", "Note", "Promotion").forEach { assertFalse(it, plain.contains(it)) }

        // With false passed to OrderSummaryDetails, the money lines are hidden but the note still
        // prints.
        val hidden = text(bytes(OrderSummaryPrintRequest(app, OrderSummaryDetails(full, false), 320, true)))
        assertFalse(hidden.contains("Subtotal") || hidden.contains("Amount"))
        assertTrue(hidden.contains("Note: Allergy"))
    }

    @Test
    fun columnsArePaddedKeepTheirLinesAndShrinkCountingWideCharactersTwice() {
        // 中文 counts as width 4, padded to 6. Then come one separator space and 3 spaces before the
        // right-aligned "x", 6 spaces in all.
        val row = text(PrintCommands.printColumnText(320, listOf("中文", "x"), listOf(GridConfig(6, 0), GridConfig(4, 2)), 10))
        assertTrue(row, row.contains("中文      x\n"))

        val lines = text(PrintCommands.printColumnText(100, listOf("aa\nbb", "c"), listOf(GridConfig(3, 0), GridConfig(2, 2)), 10))
        // Each line of a cell gets its own row. The second row pads the empty right cell with
        // spaces.
        assertTrue(lines, lines.contains("aa   c\n") && lines.contains("bb    \n"))

        // 20 + 20 columns don't fit in 32 - 1: both shrink to 15.
        val shrunk = text(PrintCommands.printColumnText(320, listOf("a", "b"), listOf(GridConfig(20, 0), GridConfig(20, 2)), 10))
        assertTrue(shrunk, shrunk.contains("a" + " ".repeat(14) + " " + " ".repeat(14) + "b\n"))
        assertEquals(4, PrintCommands.widthLength("中文"))

        // A long name wraps within its column; the last column runs on.
        val wrapped = text(PrintCommands.printColumnText(100, listOf("Beef noodle soup", "$133.00"), listOf(GridConfig(6, 0), GridConfig(3, 2)), 10))
        // Widths 6 + 1 + 3 fill 10 columns. "Beef" is padded to 6 plus the separator, and
        // "$133.00" overruns its 3 columns instead of wrapping.
        listOf("Beef   $133.00\n", "noodle    \n", "soup      \n").forEach { assertTrue(wrapped, wrapped.contains(it)) }
    }
}
