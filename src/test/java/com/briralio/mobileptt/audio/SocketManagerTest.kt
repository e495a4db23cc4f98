/*
 * Runs SocketManager against a LoopbackServer and records its three callbacks as strings in a
 * queue; next() reads that queue, waiting up to five seconds. One test goes through connect, ping,
 * voice packet, PTT-up and disconnect, and the other gives a host that cannot be resolved.
 */
package com.briralio.mobileptt.audio

import com.briralio.mobileptt.LoopbackServer
import java.net.DatagramSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {
    private val events = LinkedBlockingQueue<String>()
    private val manager = SocketManager(object : SocketManager.SocketManagerCallbacks {
        override fun socketConnected(socket: DatagramSocket) { events.add("connected") }
        override fun socketConnectionFailed() { events.add("failed") }
        override fun socketDisconnecting() { events.add("disconnecting") }
    })

    private fun next() = events.poll(5, TimeUnit.SECONDS)

    @Test
    fun connectsSendsPingsPacketsAndPttUpThenDisconnects() {
        LoopbackServer().use { server ->
            // A connect first drops any earlier socket, which reports disconnecting.
            manager.connectToSocket("ab", "127.0.0.1", server.port, 1000, 5000)
            // The two callbacks may come in either order, so they are compared as a set.
            assertEquals(setOf("connected", "disconnecting"), setOf(next(), next()))

            manager.sendPing()
            // A ping is byte 0 followed by the characters of connectToSocket's first argument.
            assertArrayEquals(byteArrayOf(0, 'a'.code.toByte(), 'b'.code.toByte()), server.pings.poll(5, TimeUnit.SECONDS))
            manager.sendPacket(byteArrayOf(2, 4, 1))
            assertArrayEquals(byteArrayOf(2, 4, 1), server.next())
            manager.sendPttUp()
            // PTT-up is type 4 followed by 0x13 0x88, which is 5000 as a big-endian short.
            assertArrayEquals(byteArrayOf(4, 0x13, 0x88.toByte()), server.next())

            manager.disconnectIfConnected()
            assertEquals("disconnecting", next())
            manager.sendPacket(byteArrayOf(2, 4, 1))
            // Sending after a disconnect reports failed through the callback.
            assertEquals("failed", next())
        }
    }

    @Test
    fun aHostThatDoesNotResolveFails() {
        manager.connectToSocket("ab", "no-such-host.invalid", 5000, 1000, 5000)
        // The resolution failure is reported, and dropping the earlier socket still reports
        // disconnecting, in either order.
        assertEquals(setOf("failed", "disconnecting"), setOf(next(), next()))
    }
}
