/*
 * Adapts an Android Bluetooth socket to Connection, passing streams, closing and the active check
 * straight to that socket.
 */
package com.normenia.printer.device

import android.bluetooth.BluetoothSocket

import java.io.InputStream
import java.io.OutputStream

internal data class BluetoothConnection(val socket: BluetoothSocket) : Connection() {

    override fun input(): InputStream = socket.inputStream

    override fun output(): OutputStream = socket.outputStream

    override fun close() = socket.close()

    override fun isActive(): Boolean = socket.isConnected

}
