package com.normenia.printer

import com.normenia.eventually
import android.bluetooth.BluetoothSocket
import android.preference.PreferenceManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.normenia.example.JsPromise
import com.normenia.example.reactContext
import com.normenia.printer.device.BluetoothConnection
import com.normenia.printer.device.ConnectionPool
import com.normenia.printer.device.PrinterPool
import com.normenia.stubs.EscPosPrinterStandIn
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterModuleTest {
    companion object {
        const val INNER = PrinterPool.INNER_PRINTER_UUID
        /**
         * Zone ids used for printers and for order items; NOWHERE matches no printer and no zone.
         */
        const val KITCHEN = "6f0d2c1e-6d3a-4c55-9a57-1e5f3c2b7a10"
        const val BAR = "b1a2c3d4-0000-4000-8000-000000000001"
        const val NOWHERE = "c0000000-0000-4000-8000-000000000002"
        /**
         * The charset jobs are decoded with, so the Chinese text in printTextPrintsOneSlipAndCuts
         * compares equal.
         */
        val gb2312: Charset = Charset.forName("gb2312")
        /**
         * The bytes soundBuzzerInRealTime(5, 2) gives; every ticket sent to a zone printer must
         * start with them.
         */
        val buzzer = String(byteArrayOf(0x1B, 'B'.code.toByte(), 5, 2))
        /**
         * The bytes selectCutModeAndCutPaper(66, 100) gives; every job must end with them, and the
         * built-in printer's output is split on them to count its tickets.
         */
        val cut = String(byteArrayOf(0x1D, 'V'.code.toByte(), 66, 100))

        /** What the built-in printer has been sent; one reader a socket, as a printer has. */
        private val builtIn = ByteArrayOutputStream()
        /**
         * Kept in the companion, which outlives each test instance, so a socket that lasts across
         * tests is read by one thread only, while a new socket after a reconnect gets its own
         * reader.
         */
        private val readSockets = mutableSetOf<BluetoothSocket>()

        /**
         * Synchronized so that two calls cannot both start a reader for one socket; the cast needs
         * the built-in connection to exist already, which is why start waits for READY first.
         */
        fun readBuiltInPrinter() = synchronized(readSockets) {
            val socket = (ConnectionPool.pool[PrinterPool.INNERPRINTER_ADDRESS] as BluetoothConnection).socket
            if (readSockets.add(socket)) thread(isDaemon = true) {
                val sink = shadowOf(socket).outputStreamSink
                // Copies byte by byte until read returns -1 on a closed stream; writes lock
                // builtIn because tests reset and read it at the same time.
                while (true) sink.read().takeIf { it >= 0 }?.let { synchronized(builtIn) { builtIn.write(it) } } ?: break
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Thread-safe, since events arrive from the module's threads while the test reads them.
     */
    private val events = CopyOnWriteArrayList<Pair<String, String>>()
    private val printer = EscPosPrinterStandIn(0, Files.createTempDirectory("jobs").toFile())
    private lateinit var module: PrinterModule

    /**
     * Asserts that only PrinterStatus is emitted and records each event's id and status in order;
     * initialize is called here so that both start and the restart test get a working module.
     */
    private fun newModule() = (PrinterPackage().createNativeModules(reactContext(app) { name, data ->
        assertEquals("PrinterStatus", name)
        (data as ReadableMap).let { events += it.getString("id")!! to it.getString("status")!! }
    }).single() as PrinterModule).also { it.initialize() }

    @Before
    fun start() {
        module = newModule()
        // Must precede readBuiltInPrinter, which looks up the built-in connection.
        awaitReady(INNER)
        readBuiltInPrinter()
        // Cleared once the reader is running, so a test sees only what it caused to be printed.
        synchronized(builtIn) { builtIn.reset() }
    }

    @After
    fun stop() {
        module.onCatalystInstanceDestroy()
        printer.close()
    }

    /**
     * Fails the test unless the promise settles within ten seconds, then returns it for its value
     * or rejection.
     */
    private fun call(name: String, body: (JsPromise) -> Unit): JsPromise =
        JsPromise(name).also { body(it); assertTrue("$name settles", it.await()) }

    /**
     * Matches the pair anywhere in the recorded events, so a status reported earlier in the test
     * counts as well.
     */
    private fun awaitStatus(id: String, status: String) = eventually("$id $status") { events.firstOrNull { it == id to status } }

    /** initialise connects before the listener is set, so the first statuses are read, not heard. */
    private fun awaitReady(id: String) = eventually("$id ready") { printers().getMap(id)?.getString("status")?.takeIf { it == "READY" } }

    /**
     * Each zone goes in as JSON text, e.g. {"uuid":"<id>","name":"Zone <id>"}.
     */
    private fun zones(vararg uuids: String) = JavaOnlyArray.from(uuids.map { """{"uuid":"$it","name":"Zone $it"}""" })

    private fun addPrinter(host: String = "127.0.0.1", port: Int = printer.port, vararg zoneIds: String = arrayOf(KITCHEN)): String {
        val id = call("putNetworkPrinter") { module.putNetworkPrinter(host, port, zones(*zoneIds), "Kitchen", it) }.value as String
        awaitStatus(id, "READY")
        return id
    }

    private fun printers() = call("getPrinters") { module.getPrinters(it) }.value as ReadableMap

    /**
     * The saved printers as the strings the module keeps in default preferences; the tests look
     * for JSON text in them.
     */
    private fun saved() = PreferenceManager.getDefaultSharedPreferences(app).getStringSet(PrinterPool.NETWORK_PRINTER_PREFERENCE_KEY, setOf())!!

    private fun nextJob(from: EscPosPrinterStandIn = printer) =
        String(from.jobs.poll(10, TimeUnit.SECONDS)?.readBytes() ?: throw AssertionError("no job printed"), gb2312)

    /**
     * Amounts are in cents, e.g. 3750 is printed as $37.50.
     */
    private fun order(items: String) = """{"orderNumber": "A-1024", "type": "DINEIN", "uuid": "0b6f3d52", "clientNote": "",
        "subtotal": 3750, "amount": 3600, "gstAmount": 327, "surcharge": 0, "createdAt": 0, "tableCode": "T5", "items": [$items]}"""

    /**
     * printZone is added only when a zone is given; the price of 450 is printed as $4.50.
     */
    private fun item(name: String, zone: String? = null) = """{"options": [], "product": {"name": "$name", "price": 450},
        "quantity": 1, "status": "NEW", "unitPrice": 450${zone?.let { """, "printZone": {"uuid": "$it", "name": "Z"}""" } ?: ""}}"""

    @Test
    fun getPrintersListsTheBuiltInAndTheNetworkPrinters() {
        val id = addPrinter()
        val all = printers()
        assertEquals("READY", all.getMap(INNER)!!.getString("status"))
        all.getMap(id)!!.let {
            assertEquals("READY", it.getString("status"))
            assertEquals("Ok and ready to print data.", it.getString("message"))
            assertEquals("Kitchen", it.getString("extra"))
            assertTrue(it.getString("zones")!!.contains(KITCHEN))
        }
    }

    @Test
    fun putNetworkPrinterSavesItAndConnects() {
        val id = addPrinter()
        eventually("saved") { saved().singleOrNull { it.contains(id) && it.contains("\"port\":${printer.port}") } }
    }

    @Test
    fun updatePrinterChangesZonesAndExtraAndRejectsAMalformedId() {
        val id = addPrinter()
        assertEquals(true, call("updatePrinter") { module.updatePrinter(id, zones(BAR), "Bar", it) }.value)
        // No zone list keeps the zones.
        assertEquals(true, call("updatePrinter") { module.updatePrinter(id, null, "Bar", it) }.value)
        printers().getMap(id)!!.let {
            assertEquals("Bar", it.getString("extra"))
            assertTrue(it.getString("zones")!!.contains(BAR) && !it.getString("zones")!!.contains(KITCHEN))
        }
        // The saved entry is rewritten with the new zone and extra.
        eventually("saved") { saved().singleOrNull { it.contains(BAR) && it.contains("\"extra\":\"Bar\"") } }

        // An id the pool does not know is rejected, and the message names the zones argument, null
        // here.
        val rejected = call("updatePrinter") { module.updatePrinter("not-an-id", null, null, it) }
        assertEquals("cannot update printer zone! not-an-id to null", rejected.rejection)
    }

    @Test
    fun removeNetworkPrinterForgetsIt() {
        val id = addPrinter()
        eventually("saved") { saved().singleOrNull { it.contains(id) } }
        // No promise: the printer drops out of getPrinters at once, while the saved set is emptied
        // later, hence eventually.
        module.removeNetworkPrinter(id)
        assertFalse(printers().hasKey(id))
        eventually("forgotten") { saved().takeIf { it.isEmpty() } }
    }

    @Test
    fun connectPrinterReconnectsAndTheNewConnectionPrints() {
        val id = addPrinter()
        // Cleared so that the awaited CONNECTING and READY come from the reconnect, not from
        // addPrinter.
        events.clear()
        assertEquals(true, call("connectPrinter") { module.connectPrinter(id, true, it) }.value)
        awaitStatus(id, "CONNECTING")
        awaitStatus(id, "READY")
        call("printText") { module.printText(id, "after reconnect", it) }
        assertTrue(nextJob().contains("after reconnect"))
        // The connection that was replaced must not report BROKEN.
        assertFalse("the old connection's watcher breaks nothing", events.contains(id to "BROKEN"))
        assertEquals("Printer $NOWHERE cannot be found.", call("connectPrinter") { module.connectPrinter(NOWHERE, true, it) }.rejection)
    }

    @Test
    fun printTextPrintsOneSlipAndCuts() {
        val id = addPrinter()
        call("printText") { module.printText(id, "Hello 你好", it) }
        val job = nextJob()
        assertTrue(job.contains("Hello 你好\n"))
        assertTrue(job.endsWith(cut))
        assertEquals("Printer $NOWHERE cannot be found.", call("printText") { module.printText(NOWHERE, "lost", it) }.rejection)
    }

    @Test
    fun printReceiptPrintsHeaderQrCodeCustomerItemsAndSummaryThenCuts() {
        val id = addPrinter()
        val store = JavaOnlyMap.of("name", "Noodle Bar", "phone", "0290000000", "abn", "12345", "location",
            JavaOnlyMap.of("address", JavaOnlyMap.of("address1", "1 George St", "city", "Sydney", "state", "NSW", "postCode", "2000")))
        // With both flags true the receipt carries TAX INVOICE, "1P0" followed by the order's
        // uuid, and GST; with both false none of these appear.
        call("printReceipt") { module.printReceipt(id, order(item("Iced Tea")), store, true, true, it) }
        val receipt = nextJob()
        // The amounts are the order's cents in dollars: 3750 as $37.50, 3600 as $36.00 and 327 as
        // $3.27, each after a full-width colon.
        listOf("TAX INVOICE", "Noodle Bar", "ABN: 12345", "1P00b6f3d52", "Dine-in - T5", "A-1024", "Product", "Iced Tea",
            "$4.50", "Subtotal：$37.50", "Amount：$36.00", "GST：$3.27").forEach { assertTrue(it, receipt.contains(it)) }
        assertTrue(receipt.endsWith(cut))

        call("printReceipt") { module.printReceipt(id, order(item("Iced Tea")), store, false, false, it) }
        val plain = nextJob()
        listOf("TAX INVOICE", "1P0", "GST").forEach { assertFalse(it, plain.contains(it)) }
        assertTrue(plain.contains("Iced Tea") && plain.endsWith(cut))
        // "{}" has none of the order's fields, so the promise is rejected.
        assertTrue(call("printReceipt") { module.printReceipt(id, "{}", store, false, false, it) }.rejection != null)
    }

    @Test
    fun printOrderSendsEachZoneToItsPrintersAndTheRestToTheDefaultPrinter() {
        val kitchen = addPrinter()
        val bar = EscPosPrinterStandIn(0, Files.createTempDirectory("jobs").toFile())
        try {
            addPrinter("localhost", bar.port, BAR, KITCHEN)
            call("printOrder") {
                // Pho goes to both zone printers, Mojito to the bar only, and Tea (no zone) and
                // Cake (an unknown zone) to the default printer INNER.
                module.printOrder(order(listOf(item("Pho", KITCHEN), item("Mojito", BAR), item("Tea"), item("Cake", NOWHERE)).joinToString()), INNER, it)
            }
            val kitchenTicket = nextJob()
            assertTrue(kitchenTicket.startsWith(buzzer) && kitchenTicket.endsWith(cut) && kitchenTicket.contains("A-1024"))
            assertTrue(kitchenTicket.contains("Pho") && !kitchenTicket.contains("Mojito") && !kitchenTicket.contains("Tea"))
            // The bar gets one ticket for each of its zones, in no fixed order; the sorted flags
            // show that exactly one of them holds Pho.
            val barTickets = List(2) { nextJob(bar) }
            assertEquals(listOf(false, true), barTickets.map { it.contains("Pho") }.sorted())
            assertTrue(barTickets.all { it.startsWith(buzzer) && (it.contains("Pho") xor it.contains("Mojito")) })

            val defaultTickets = eventually("built-in tickets") {
                // Two cuts split the output into three parts, the last empty after the final cut:
                // two tickets have reached the default printer.
                String(synchronized(builtIn) { builtIn.toByteArray() }, gb2312).takeIf { it.split(cut).size == 3 }
            }
            // Tickets on the default printer carry no buzzer, unlike zone tickets.
            assertFalse(defaultTickets.contains(buzzer))
            assertTrue(defaultTickets.contains("Tea") && defaultTickets.contains("Cake") && !defaultTickets.contains("Pho"))
            assertTrue(printers().hasKey(kitchen))
            assertTrue(call("printOrder") { module.printOrder("not an order", INNER, it) }.rejection != null)
        } finally {
            bar.close()
        }
    }

    @Test
    fun statusEventsFollowTheNetworkPrinter() {
        val id = addPrinter()
        call("printText") { module.printText(id, "one", it) }
        nextJob()
        // A print takes the printer through JOB_SENT and JOB_STARTED back to READY, after
        // addPrinter's CONNECTING and READY: five events for this id in all.
        eventually("ready again") { events.filter { it.first == id }.map { it.second }.takeIf { it.size == 5 } }.let {
            assertEquals(listOf("CONNECTING", "READY", "JOB_SENT", "JOB_STARTED", "READY"), it)
        }
    }

    @Test
    fun statusWatcherReportsErrorsALostPrinterAndReconnectsForTheNextJob() {
        // A bare ServerSocket plays the printer, so the test chooses every byte it answers with.
        ServerSocket(0).use { server ->
            val id = call("putNetworkPrinter") { module.putNetworkPrinter("127.0.0.1", server.localPort, null, "", it) }.value as String
            server.accept().use { socket ->
                assertEquals("\u001B@\u001Da\u000F", String(socket.getInputStream().readNBytes(5)))
                socket.getOutputStream().write(EscPosPrinterStandIn.IDLE)
                awaitStatus(id, "READY")
                // A different four-byte status reply, which the module must report as ERROR.
                socket.getOutputStream().write(byteArrayOf(0x1C, 0, 0, 0x0F))
                awaitStatus(id, "ERROR")
            }
            // Closing the accepted socket makes the watcher report BROKEN.
            awaitStatus(id, "BROKEN")
            call("printText") { module.printText(id, "again", it) }
            // The next job connects anew, and the bytes it sends end with the text and its
            // newline.
            server.accept().use { assertTrue(String(it.getInputStream().readNBytes(17)).endsWith("again\n")) }
        }
        // The port is closed before it is used, so nothing listens there and the printer reports
        // ERROR.
        val unreachable = call("putNetworkPrinter") { module.putNetworkPrinter("127.0.0.1", ServerSocket(0).use { it.localPort }, null, "", it) }.value as String
        awaitStatus(unreachable, "ERROR")
    }

    @Test
    fun networkPrintersSurviveARestart() {
        val id = addPrinter()
        // After the module is destroyed the printer must stay saved; a new module reads it back,
        // connects and keeps its extra.
        module.onCatalystInstanceDestroy()
        eventually("saved") { saved().singleOrNull { it.contains(id) } }
        module = newModule()
        awaitReady(id)
        assertEquals("Kitchen", printers().getMap(id)!!.getString("extra"))
    }
}
