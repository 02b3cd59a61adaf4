/*
 * Exposes printers held in a shared PrinterPool to JavaScript as a React Native module, covering
 * listing, adding, updating, removing, connecting and printing. initialize fetches the event
 * emitter, initialises the pool and installs a listener that forwards each printer status change
 * to JavaScript as a "PrinterStatus" event. onCatalystInstanceDestroy hands teardown to the pool.
 * Pool queries and connect run in GlobalScope coroutines. The three print methods look up the
 * printer and parse input on the calling thread, and they report any Throwable through
 * promise.reject.
 */
package com.normenia.printer

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.normenia.printer.data.dto.OrderDetails
import com.normenia.printer.device.Printer
import com.normenia.printer.device.PrinterPool
import com.normenia.printer.executor.PrintOrderExecutor
import com.normenia.printer.executor.PrintReceiptExecutor
import com.normenia.printer.executor.PrintTextRequest
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PrinterModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        val TAG: String? = PrinterModule::class.simpleName
    }

    private val printerPool = PrinterPool(context)
    /**
     * Set in initialize before the status listener is installed, so the listener can always read
     * it.
     */
    private lateinit var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // The pool is destroyed only after the base class has finished its own teardown.
        printerPool.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        // getJSModule returns a nullable value, so a missing emitter throws here instead of at the
        // first emit.
        eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)!!
        printerPool.initialise()
        // The listener is curried: for a printer id it returns the status handler. A status for
        // printer id X is emitted as {id: "X", status: its enum name, message: its message}.
        printerPool.statusChangeListener = { id ->
            { status: Printer.PrinterStatus ->
                val payload = Arguments.createMap()
                payload.putString("id", id.toString())
                payload.putString("status", status.name)
                payload.putString("message", status.message)
                eventEmitter.emit("PrinterStatus", payload)
                Log.d(
                    "PrinterStatus",
                    "id: $id, status: ${status.name}, message: ${status.message}"
                )
            }
        }
    }

    @ReactMethod
    fun getPrinters(promise: Promise) {
        GlobalScope.launch {
            val printers = Arguments.createMap()
            // The result map is keyed by each printer's UUID string, and each value is that
            // printer's getPrinterInfo map.
            printerPool.getPrinters().forEach { (uuid, printer) ->
                printers.putMap(uuid.toString(), printer.getPrinterInfo())
            }
            promise.resolve(printers)
        }
    }

    @ReactMethod
    fun updatePrinter(printerId: String, zoneList: ReadableArray?, extra: String? = null, promise: Promise) {
        GlobalScope.launch {
            try {
                printerPool.updatePrinter(UUID.fromString(printerId), zoneList, extra)
                promise.resolve(true)
            } catch (e: Exception) {
                // The original exception is dropped, so JavaScript sees only this message with the
                // id and zone list.
                promise.reject(RuntimeException("cannot update printer zone! $printerId to $zoneList"))
            }
        }
    }

    @ReactMethod
    fun putNetworkPrinter(host: String, port: Int, zoneList: ReadableArray? = null, extra: String = "", promise: Promise) {
        GlobalScope.launch {
            // The promise resolves to whatever putPrinter returns.
            promise.resolve(printerPool.putPrinter(host, port, zoneList, extra))
        }
    }

    @ReactMethod
    fun removeNetworkPrinter(id: String) {
        // This call runs synchronously and has no promise, so JavaScript gets no result, including
        // when the id is not a valid UUID.
        printerPool.removePrinter(UUID.fromString(id))
    }

    @ReactMethod
    fun connectPrinter(printerId: String, force: Boolean = false, promise: Promise) {
        GlobalScope.launch {
            try {
                val printer = printerPool.getPrinter(UUID.fromString(printerId))
                // The promise resolves to true after connect returns; an unknown printer rejects it.
                printer.connect(0, force)
                promise.resolve(true)
            } catch (ex: Exception) {
                promise.reject(ex)
            }
        }
    }

    @ReactMethod
    fun printText(printerId: String, text: String, promise: Promise) {
        // Lookup and byte rendering happen before the launch, so their errors reach the reject
        // below.
        try {
            val printer = printerPool.getPrinter(UUID.fromString(printerId))
            // The request is built with the printer's meta width and writes its bytes into the
            // in-memory stream.
            val printTask = PrintTextRequest(text, printer.meta.width)
            val out = ByteArrayOutputStream()
            printTask.print(out)
            // Only the sending runs in the background.
            GlobalScope.launch {
                printer.process(out)
            }
            // Resolves right after rendering, so true does not mean the printer finished, and
            // errors from process never reach the promise.
            promise.resolve(true)
        } catch(ex:Throwable) {
            promise.reject(ex)
        }
    }

    @ReactMethod
    @Throws(IOException::class)
    fun printReceipt(printerId: String, orderStr: String, store: ReadableMap, isTaxInvoice: Boolean = false, printQrcode: Boolean = false, promise: Promise) {
        // An unknown printer and JSON parse errors reject the promise too.
        try {
            val printer = printerPool.getPrinter(UUID.fromString(printerId))
            val orderSchema = ObjectMapper().readValue(orderStr, OrderDetails::class.java)
            // The store map and the two flags pass straight through to the executor.
            val executor = PrintReceiptExecutor(reactApplicationContext, printer, orderSchema, isTaxInvoice, store, printQrcode)
            // Runs on the bridge thread, and the promise resolves only after execute returns.
            executor.execute()
            promise.resolve(true)
        } catch (ex: Throwable) {
            promise.reject(ex)
        }
    }

    @ReactMethod
    @Throws(IOException::class)
    fun printOrder(orderStr: String, defaultPrinter: String, promise: Promise) {
        // As in printReceipt, a malformed order rejects the promise.
        try {
            val orderSchema = ObjectMapper().readValue(orderStr, OrderDetails::class.java)
            // Gets the whole pool and the default printer id instead of one looked-up printer.
            val executor = PrintOrderExecutor(reactApplicationContext, printerPool, defaultPrinter, orderSchema)
            executor.execute()
            promise.resolve(true)
        } catch (ex: Throwable) {
            promise.reject(ex)
        }
    }

    override fun getName(): String {
        // JavaScript reaches this module under this name.
        return "LinkEscPosPrinter"
    }
}
