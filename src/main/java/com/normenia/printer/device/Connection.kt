/*
 * Models a printer byte-stream link and opens one over Bluetooth RFCOMM or TCP. The shared read
 * and write helpers work only through the subclasses' input() and output(), and both factories
 * connect before returning.
 */
package com.normenia.printer.device

import android.bluetooth.BluetoothAdapter

import com.facebook.common.internal.Throwables
import com.normenia.printer.exception.PrinterConnectionException
import com.normenia.printer.exception.PrinterStreamLostException

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID

sealed class Connection: Closeable {

    abstract fun input(): InputStream

    abstract fun output(): OutputStream

    abstract fun isActive(): Boolean

    fun read(): Byte {
        try {
            // Blocks until one byte arrives; end of stream (-1) is turned into
            // PrinterStreamLostException.
            val value = input().read()
            if(value == -1) {
                println("nothing to do. done!")
                throw PrinterStreamLostException(message = "most likely the connection has been closed.")
            }

            // The stream yields 0..255, so for example 200 becomes the signed byte -56.
            return value.toByte()
        } catch (throwable: SocketTimeoutException) {
            throw Throwables.propagate(throwable)
        }
    }

    /**
     * Reads byte by byte, blocking until all numOfBytes arrive; zero yields an empty array.
     */
    fun read(numOfBytes: Int): ByteArray = ByteArray(numOfBytes) { read() }

    /**
     * Synchronized on the connection so writes from different threads are not interleaved; the
     * whole buffer is written and then flushed.
     */
    @Synchronized
    @Throws(IOException::class)
    fun write(commands: ByteArrayOutputStream) = output().run {
        try {
            write(commands.toByteArray())
            flush()
        } catch (exception: IOException) {
            throw exception
        } catch (throwable: Exception) {
            throw throwable
        }
    }
}

private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

@Throws(PrinterConnectionException::class)
internal fun createBluetoothConnection(macAddress: String): Connection = BluetoothAdapter.getDefaultAdapter()?.run {
    val remoteDevice = getRemoteDevice(macAddress)
    try {
        remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID).apply {
            // A socket that fails to connect is closed before the failure is reported.
            if (!isConnected) try { connect() } catch (e: IOException) { close(); throw e }
        }
    } catch (throwable: Exception) {
        throw PrinterConnectionException("Failed to connect to bluetooth printer: $macAddress, ${throwable.localizedMessage}")
    }
}?.let(::BluetoothConnection) ?: throw PrinterConnectionException("Cannot connect to inner printer, please turn on bluetooth.")

@Throws(PrinterConnectionException::class)
internal fun createTcpConnection(host: String, port: Int): Connection {
    try {
        // Resolves the host and connects immediately in the constructor; an unknown host surfaces
        // as PrinterConnectionException.
        return Socket(InetAddress.getByName(host), port).apply {
            keepAlive = true
        }.let(::TcpConnection)
    } catch (exception: IOException) {
        throw PrinterConnectionException(cause = exception)
    } catch (throwable: Exception) {
        throw Throwables.propagate(throwable)
    }
}
