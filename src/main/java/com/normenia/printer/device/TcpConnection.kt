/*
 * Adapts a socket to the Connection contract by exposing its streams and closing it.
 */
package com.normenia.printer.device

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

internal data class TcpConnection(val socket: Socket): Connection() {
  override fun input(): InputStream = socket.getInputStream()

  override fun output(): OutputStream = socket.getOutputStream()

  override fun close() {
    socket.close()
  }

  /**
   * Socket.isConnected stays true after close once the socket has connected.
   */
  override fun isActive(): Boolean {
    return socket.isConnected
  }

}
