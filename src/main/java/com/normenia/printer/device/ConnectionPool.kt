package com.normenia.printer.device

import java.util.concurrent.ConcurrentHashMap

/**
 * Connections are keyed by address alone, so a Bluetooth MAC and a TCP host share one map and the
 * port is ignored on lookup. The map is concurrent, as printers connect from several threads.
 */
object ConnectionPool {

    val pool = ConcurrentHashMap<String, Connection>()

    fun connect(type: PrinterType = PrinterType.Network, address: String, port: Int? = null): Connection {
        // Only an active pooled connection is reused; an inactive one is closed and replaced below.
        if (pool.containsKey(address) && pool[address]?.isActive() ?: throw NullPointerException()) {
            return pool.getValue(address)
        }
        pool.remove(address)?.close()

        val connection = when (type) {
            PrinterType.BlueTooth -> createBluetoothConnection(address)
            // Network printers require a port.
            PrinterType.Network -> createTcpConnection(address, port ?: throw NullPointerException())
            else -> throw UnsupportedOperationException("Unknown printer type detected")
        }

        pool[address] = connection
        return pool[address] ?: throw NullPointerException()
    }

    fun remove(address: String) {
        pool.remove(address)
    }
}
