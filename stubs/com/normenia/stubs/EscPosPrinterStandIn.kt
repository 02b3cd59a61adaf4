/*
 * Stand-in for a network ESC/POS receipt printer (a device, so not had here). It listens on a
 * loopback port, keeps each job's bytes in a file of its own (job-N.bin in the folder it is
 * given), and answers the automatic status back as such a printer does: after GS a n (n not 0)
 * the 4-byte idle status, and when a job is cut, printing, then idle again.
 *
 * On its own: mvn -q test-compile exec:java -Dexec.mainClass=com.normenia.stubs.EscPosPrinterStandInKt
 *             -Dexec.args="9100 target/printer-jobs"
 */
package com.normenia.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class EscPosPrinterStandIn(port: Int, private val jobsDir: File) : Closeable {
    companion object {
        val IDLE = byteArrayOf(0x14, 0x00, 0x00, 0x0F)
        val PRINTING = byteArrayOf(0x14, 0x00, 0x40, 0x0F)
        private const val GS = 0x1D
    }

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val jobCount = AtomicInteger()
    private val clients = mutableListOf<Socket>()

    /** The file of each finished job, in the order they were cut. */
    val jobs = LinkedBlockingQueue<File>()
    val port: Int get() = server.localPort

    init {
        jobsDir.mkdirs()
        thread(isDaemon = true, name = "printer-stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                synchronized(clients) { clients += socket }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val input = it.getInputStream()
        val output = it.getOutputStream()
        val job = ByteArrayOutputStream()
        try {
            while (true) {
                val b = input.read().takeIf { b -> b >= 0 } ?: break
                job.write(b)
                if (b != GS) continue
                when (val command = next(input, job)) {
                    'a'.code -> {
                        // GS a n: the printer's set-up, not a job; status back is on unless n is 0
                        val n = next(input, job)
                        job.reset()
                        // Status goes back only here and at a cut. A real printer also sends it
                        // when its paper or cover state changes.
                        if (n != 0) reply(output, IDLE)
                    }
                    'V'.code -> {
                        // GS V m [n]: the cut ends the job; m 65 and 66 carry a feed amount
                        val m = next(input, job)
                        if (m == 65 || m == 66) next(input, job)
                        keep(job.toByteArray())
                        job.reset()
                        reply(output, PRINTING)
                        // Printing takes a fixed 100 ms here, whatever the job. On a real printer
                        // the time follows the paper fed.
                        Thread.sleep(100)
                        reply(output, IDLE)
                    }
                    'v'.code -> {
                        // GS v 0 m xL xH yL yH: skip the raster data so that its bytes aren't read as commands
                        val head = IntArray(6) { _ -> next(input, job) }
                        repeat((head[2] + head[3] * 256) * (head[4] + head[5] * 256)) { next(input, job) }
                    }
                    else -> if (command == -1) break
                }
            }
        } catch (e: Exception) {
            // the connection went away
        }
    }

    private fun next(input: InputStream, job: ByteArrayOutputStream): Int =
        input.read().also { if (it >= 0) job.write(it) }

    private fun reply(output: OutputStream, status: ByteArray) = synchronized(output) {
        output.write(status)
        output.flush()
    }

    private fun keep(bytes: ByteArray) {
        val file = File(jobsDir, "job-${jobCount.incrementAndGet()}.bin")
        file.writeBytes(bytes)
        println("printer stand-in: ${bytes.size} bytes printed, kept in $file")
        jobs += file
    }

    override fun close() {
        server.close()
        synchronized(clients) { clients.forEach { it.close() } }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 9100
    val dir = File(args.getOrNull(1) ?: "target/printer-jobs")
    EscPosPrinterStandIn(port, dir)
    println("ESC/POS printer stand-in on 127.0.0.1:$port, jobs kept in ${dir.absolutePath}")
    Thread.currentThread().join()
}
