package com.normenia.printer.device

import com.facebook.common.internal.Throwables
import com.normenia.printer.exception.PrinterStreamLostException

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException

sealed class Connection: Closeable {

    abstract fun input(): InputStream

    abstract fun output(): OutputStream

    abstract fun isActive(): Boolean

    /**
     * Reads one byte and blocks until it arrives. End of stream throws PrinterStreamLostException
     * instead of returning -1, so callers never see a sentinel value.
     */
    fun read(): Byte {
        try {
            val value = input().read()
            if(value == -1) {
                println("nothing to do. done!")
                throw PrinterStreamLostException(message = "most likely the connection has been closed.")
            }

            return value.toByte()
        } catch (throwable: SocketTimeoutException) {
            throw Throwables.propagate(throwable)
        }
    }

    /**
     * Reads exactly numOfBytes bytes, one at a time; zero gives an empty array and a lost stream
     * fails the whole read.
     */
    fun read(numOfBytes: Int): ByteArray = ByteArray(numOfBytes) { read() }

    /**
     * Synchronized so that concurrent jobs on one connection cannot interleave their bytes;
     * flushing after each write pushes the whole command batch out at once.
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
