package com.briralio.mobileptt

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A UDP socket on 127.0.0.1 that plays the voice server for a test: it answers pings with a pong
 * and keeps every other datagram it gets.
 */
class LoopbackServer : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int = socket.localPort
    val pings = LinkedBlockingQueue<SocketAddress>()
    val received = LinkedBlockingQueue<ByteArray>()
    @Volatile var answerPings = true
    @Volatile private var client: SocketAddress? = null

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (e: Exception) { break }
                val data = packet.data.copyOf(packet.length)
                if (data[0].toInt() == 0) {
                    client = packet.socketAddress
                    pings.add(packet.socketAddress)
                    if (answerPings) send(byteArrayOf(0))
                } else {
                    received.add(data)
                }
            }
        }
    }

    /** Sends to the device that pinged last. */
    fun send(data: ByteArray) = socket.send(DatagramPacket(data, data.size, client))

    fun next(): ByteArray? = received.poll(10, TimeUnit.SECONDS)

    override fun close() = socket.close()
}
