/*
 * Drives one printer described by a PrinterMeta: it takes a Connection from ConnectionPool, writes
 * byte jobs built with EscPosCommands, and tracks a PrinterStatus that is reported to a listener
 * on each change. For network printers, connect drops the pooled connection, reconnects, sends an
 * initialise command and an automatic status back request, then starts a coroutine that reads
 * four-byte replies and moves the status. For Bluetooth printers, connect sets READY as soon as
 * the connection is active. process reconnects a BROKEN printer before writing. Status is written
 * both by caller threads and by the watcher on the IO dispatcher.
 */
package com.normenia.printer.device

import com.normenia.printer.command.EscPosCommands
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.fasterxml.jackson.databind.ObjectMapper
import com.normenia.printer.exception.PrinterConnectionException
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

/**
 * zones is only read by getPrinterInfo, which serialises it to JSON.
 */
class Printer(val meta: PrinterMeta, var zones: List<PrintZone>? = null) : Closeable {

    /**
     * Stays null until connect gets a connection, and write throws PrinterConnectionException
     * while it is null.
     */
    var connection: Connection? = null

    /**
     * Called with the new status on the thread that changed it, which can be an IO thread running
     * the watcher.
     */
    var statusChangeListener: ((PrinterStatus) -> Unit)? = null

    private var status: PrinterStatus = PrinterStatus.UNINITIALISED
        set(value) {
            // Repeated equal values are dropped, so a watcher reading READY again and again
            // notifies the listener only once.
            if (value == field) {
                return
            }
            val old: PrinterStatus = field
            field = value
            onStatusChange(from = old, to = value)
        }

    private fun onStatusChange(from: PrinterStatus, to: PrinterStatus) {
        statusChangeListener?.let { it(to) }
    }

    /**
     * message is a var on shared enum constants, so a change made by one printer is seen by every
     * printer.
     */
    enum class PrinterStatus(var message: String) {
        UNINITIALISED("The printer has been added and not connected yet."),
        CONNECTING("Connecting to printer."),
        READY("Ok and ready to print data."),
        JOB_SENT("A job has been sent to Printer"),
        JOB_STARTED("A job has been sent to Printer"),
        ERROR("Printer is in recoverable error status"),
        BROKEN("Cannot connect to printer.")
    }


    private fun resetPrinter() {
        // An inactive connection is closed too, so its socket is released.
        connection?.close()
        // The entry is removed under meta.address, the same key connect then passes to
        // ConnectionPool.connect.
        ConnectionPool.remove(this.meta.address)
    }

    /**
     * Takes the same monitor the watcher locks before setting BROKEN, so that check sees either
     * the old connection or the new one.
     */
    @Synchronized
    fun connect(retryCounter: Int = 1, force: Boolean = false) {

        try {
            status = PrinterStatus.CONNECTING
            if (meta.type == PrinterType.Network) {
                resetPrinter()
            }

            connection = ConnectionPool.connect(meta.type, meta.address, meta.port)

            // A network printer leaves CONNECTING only once the watcher reads a reply; an inactive
            // Bluetooth connection leaves the status at CONNECTING.
            if (meta.type == PrinterType.Network) {
                initialise()
            } else {
                if (connection!!.isActive()) {
                    status = PrinterStatus.READY
                }
            }
        } catch (e: PrinterConnectionException) {
            // This mutates the shared ERROR enum constant, so every later ERROR on any printer
            // carries the latest reason, which replaces the one before.
            status = PrinterStatus.ERROR.apply {
                // With no earlier reason, "…error status" becomes "…error statusReason: timeout";
                // on a later failure, substringBefore removes "Reason: timeout" before the new
                // reason is added.
                message = message.substringBefore("Reason: ") + "Reason: ${e.message}"
            }
        } catch (e: Exception) {
            Log.d("Printer", "${e.localizedMessage ?: "failed to connect printer with unknown error"}")
            // The ERROR message keeps whatever reason the last PrinterConnectionException wrote.
            status = PrinterStatus.ERROR
        }
    }

    fun getPrinterInfo(): WritableMap {
        val new = Arguments.createMap()
        new.putString("status", status.name)
        new.putString("message", status.message)
        new.putString("extra", meta.extra)
        // Jackson writes a null zones list as the string "null".
        new.putString("zones", ObjectMapper().writeValueAsString(zones))
        return new
    }

    override fun close() {

        try {
            connection?.close()
        } catch (e: IOException) {
            Log.e(Printer::class.simpleName, "Failed to tear down printer ${meta.id}.", e)
        }
    }

    fun process(output: ByteArrayOutputStream) {
        // After this reconnect, a Bluetooth printer that is still not READY gets no write and no
        // error.
        if (status == PrinterStatus.BROKEN) {
            connect()
        }

        try {
            if (meta.type == PrinterType.Network) {
                status = PrinterStatus.JOB_SENT
            }
            // && binds tighter than ||, so a network job is always written here, and a Bluetooth
            // job only when READY.
            if (meta.type == PrinterType.Network && status == PrinterStatus.JOB_SENT || meta.type == PrinterType.BlueTooth && status == PrinterStatus.READY) {
                write(output)
            }
        } catch (e: Exception) {
            status = PrinterStatus.ERROR
            return
        }
    }

    private fun write(stream: ByteArrayOutputStream) {
        // Check connection before trying to write
        if (connection == null) {
            throw PrinterConnectionException("Printer is not connected!")
        }

        try {
            connection!!.write(stream)
        } catch (e: IOException) {
            // The setter ignores the second ERROR that process sets after this exception is
            // rethrown.
            status = PrinterStatus.ERROR
            throw RuntimeException(e)
        }
    }


    private fun initialise() {

        try {
            val buffer = ByteArrayOutputStream()
            buffer.write(EscPosCommands.initializePrinter())
            this.write(buffer)

            buffer.reset()
            // The 15 passed here is the value both reply matchers expect in the fourth byte.
            buffer.write(EscPosCommands.setAutomaticStatusBack(15))
            this.write(buffer)

            // Reached only when both writes succeed; on any failure no watcher is started.
            watch()

        } catch (e: Exception) {
            status = PrinterStatus.ERROR
        }
    }

    private fun checkInitiateStatus(data: ByteArray) =
        data[0] == NORMAL_STATUS_FIRST && data[1] == 0.toByte() && data[2] == 0.toByte() && data[3] == 15.toByte()

    /**
     * Same reply as checkInitiateStatus except for a third byte of 64; reads indices 0 to 3.
     */
    private fun printingStarted(data: ByteArray) =
        data[0] == NORMAL_STATUS_FIRST && data[1] == 0.toByte() && data[2] == 64.toByte() && data[3] == 15.toByte()

    /**
     * The coroutine runs in GlobalScope, so it outlives this printer unless the read fails; the
     * returned Deferred is ignored by initialise. Its reads block, so it runs on the IO threads,
     * and it watches the connection that is current when it is started.
     */
    private fun watch(watched: Connection = connection!!): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
        Log.d("PRINTER_ASB${this@Printer}", "Starting")
        do {
            try {
                // An empty result is ignored and the loop reads again.
                val bytes: ByteArray = watched.read(4)
                if (bytes.isNotEmpty()) {
                    // The comparison is signed, so 0x18 sets ERROR, while bytes from 0x80 up are
                    // negative and do not.
                    if (bytes[0] > NORMAL_STATUS_FIRST) {
                        // TODO: use error code response to transmit some information
                        status = PrinterStatus.ERROR
                    } else if (status == PrinterStatus.JOB_SENT && printingStarted(bytes)) {
                        // While JOB_SENT, replies that do not match leave the status as it is;
                        // from JOB_STARTED or ERROR, the next normal reply sets READY.
                        status = PrinterStatus.JOB_STARTED
                    } else if (status != PrinterStatus.JOB_SENT) {
                        // Printing completed, its ok to send more jobs
                        status = PrinterStatus.READY
                    }
                }
            } catch (e: IOException) {
                // BROKEN makes the next process call reconnect before writing; a connection that
                // connect has since replaced only ends its own watcher.
                synchronized(this@Printer) { if (watched === connection) status = PrinterStatus.BROKEN }
                // Cancelling also makes isActive false, so the loop stops even without the break.
                coroutineContext.cancel()
                break
            }
        } while (isActive)
    }

    companion object {
        /**
         * Only this constant is read by the shown code, as the reply threshold and the expected
         * first byte.
         */
        val NORMAL_STATUS_FIRST = 20.toByte()
        val PRINTER_NO_PAPER_BIT_3 = 0x12
        val PRINTER_NO_PAPER_BIT_4 = 0x13
        val PRINTER_PAPER_FEED_BIT = 0x06
        val PRINTER_COVER_OPEN_BIT = 0x05
        val PRINTER_ONLINE_BIT = 0x03
        val PAPER_ERROR_THIRD = 0x14
    }
}
