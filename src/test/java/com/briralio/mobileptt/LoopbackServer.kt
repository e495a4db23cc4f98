package com.briralio.mobileptt

import io.flutter.plugin.common.MethodChannel
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import kotlin.concurrent.thread

/**
 * A UDP socket on 127.0.0.1 that plays the voice server for a test: it answers pings with a pong
 * and keeps every other datagram it gets.
 */
class LoopbackServer : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int = socket.localPort
    val pings = LinkedBlockingQueue<ByteArray>()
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
                    pings.add(data)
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

const val VOICE = "com.mobile.briralio/voice"

/** The Dart side's end of method calls: keeps each answer. */
class Answers : MethodChannel.Result {
    val list = mutableListOf<Any?>()
    override fun success(result: Any?) { list.add(result) }
    override fun notImplemented() { list.add("notImplemented") }
}

/** Plays the Dart side: calls a method on one of MainActivity's channels. */
fun MainActivity.invoke(channel: String, method: String, arguments: Any? = null, result: MethodChannel.Result = Answers()) =
    flutterEngine.dartExecutor.binaryMessenger.invokeMethod(channel, method, arguments, result)

/** Plays the Dart side's startListening with this machine's server. */
fun MainActivity.startListening(port: Int, result: MethodChannel.Result = Answers()) =
    invoke(VOICE, "startListening", mapOf("host" to "127.0.0.1", "port" to port), result)

/** Checks until the state is reached, failing after ten seconds. */
fun awaitState(check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!check()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(50)
    }
}
