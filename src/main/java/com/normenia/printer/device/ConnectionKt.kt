@file:JvmName("ConnectionKt")

package com.normenia.printer.device

import android.bluetooth.BluetoothAdapter

import com.facebook.common.internal.Throwables
import com.normenia.printer.exception.PrinterConnectionException

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.UUID

/**
 * Standard Serial Port Profile UUID, which Bluetooth serial printers advertise for RFCOMM.
 */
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
    // Keep-alive lets a dead peer be detected on an idle pooled socket. Resolution and connect IO
    // errors become PrinterConnectionException.
    try {
        return Socket(InetAddress.getByName(host), port).apply {
            keepAlive = true
        }.let(::TcpConnection)
    } catch (exception: IOException) {
        throw PrinterConnectionException(cause = exception)
    } catch (throwable: Exception) {
        throw Throwables.propagate(throwable)
    }
}
