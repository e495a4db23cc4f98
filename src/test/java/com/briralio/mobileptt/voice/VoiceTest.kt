/*
 * connect() builds MainActivity, points it at a LoopbackServer with startListening and takes its
 * PttManager. talk() and assertVoice() press and release the PTT and take apart the packets the
 * server gets, while voiceFrom() builds relayed packets for the server to send back. Audio comes
 * in through ShadowAudioRecord playing the tone, and goes out through ShortWritingAudioTrack,
 * whose written bytes are counted. Ping and connection timers run on the TestScheduler, but the
 * listener's talk timeout runs on the main looper, which the tests idle by hand.
 */
package com.briralio.mobileptt.voice

import android.media.AudioTrack
import android.os.Looper
import com.briralio.mobileptt.LoopbackServer
import com.briralio.mobileptt.MainActivity
import com.briralio.mobileptt.awaitState
import com.briralio.mobileptt.models.Device
import com.briralio.mobileptt.models.Segment
import com.briralio.mobileptt.models.TalkingUser
import com.briralio.mobileptt.startListening
import com.briralio.mobileptt.voice.audio.ListenerThread
import com.briralio.mobileptt.voice.firestore.FirestoreRepo
import com.briralio.mobileptt.voice.managers.ConnectionManager
import com.briralio.mobileptt.voice.udp.RxUdpNode2
import com.briralio.pttclient.voice.util.Nullable
import com.score.rahasak.utils.OpusDecoder
import com.score.rahasak.utils.OpusEncoder
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Talk, hear and the connection state over real UDP on 127.0.0.1 and real Opus, through the
 * classes as MainActivity joins them. The pings' and timeouts' clock is a test scheduler.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * Stands in for the computation scheduler once connect() installs it, so ping and connection
     * timers move only when advanceTimeBy is called.
     */
    private val scheduler = TestScheduler()
    private val server = LoopbackServer()
    private lateinit var ptt: PttManager

    /** 640 samples of a 440 Hz tone, 16-bit little-endian, as AudioRecord gives them. */
    private val tone = ByteArray(1280).also {
        // Each sample is 8000·sin(2π·440·i/16000), a 16000 Hz rate at amplitude 8000, stored low
        // byte first; 640 samples make one 40 ms frame.
        for (i in 0 until 640) {
            val sample = (8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt()
            it[2 * i] = sample.toByte()
            it[2 * i + 1] = (sample shr 8).toByte()
        }
    }

    private fun connect() {
        // This must be set before the activity is built so that the timers it creates use the test
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startListening(server.port)
        ptt = activity.locator!!.pttManager
        // The clock moves until a ping goes out, then stands while its pong makes PttManager
        // report connected.
        awaitState { scheduler.advanceTimeBy(5, TimeUnit.SECONDS); server.pings.poll(200, TimeUnit.MILLISECONDS) != null }
        awaitState { ptt.connectedSubject.value == true }
    }

    @After
    fun tearDown() {
        // Resetting gives later tests the real schedulers back, and clearing the source stops them
        // reading the tone.
        RxJavaPlugins.reset()
        ShadowAudioRecord.clearSource()
        server.close()
    }

    /** Presses, records for a while and releases; returns what the server got after the start. */
    private fun talk(channels: IntArray, header: ByteArray): List<ByteArray> {
        // The first press sends a start packet: the header with its first byte replaced by 1.
        ptt.pttDown(channels)
        assertArrayEquals(byteArrayOf(1) + header.copyOfRange(1, header.size), server.next())
        val packets = mutableListOf(server.next()!!)
        // A second press while already talking sends no second start, so the next datagram is
        // still voice.
        ptt.pttDown(channels)
        packets.add(server.next()!!)
        ptt.pttUp()
        // Packets are collected until the end packet, type 9, which repeats the header after its
        // first byte.
        while (packets.last()[0].toInt() != 9) packets.add(server.next()!!)
        assertArrayEquals(byteArrayOf(9) + header.copyOfRange(1, header.size), packets.last())
        return packets.dropLast(1)
    }

    private fun assertVoice(header: ByteArray, packets: List<ByteArray>) {
        val decoder = OpusDecoder().apply { init(16000, 1) }
        for (packet in packets) {
            assertArrayEquals(header, packet.copyOfRange(0, header.size))
            // After the header come one count byte, then one size byte per frame, then the frames
            // back to back. For example, count 2 with sizes 30 and 28 puts the frames at header+3
            // and header+33, ending at header+61, which must equal the packet's length.
            val count = packet[header.size].toInt()
            // A packet holds at most five frames, but the batch at release may hold fewer.
            assertTrue(count in 1..5)
            var frame = header.size + 1 + count
            for (i in 1..count) {
                // Masking with 0xFF reads the size as unsigned, so sizes above 127 don't turn
                // negative.
                val size = packet[header.size + i].toInt() and 0xFF
                assertEquals(640, decoder.decode(packet.copyOfRange(frame, frame + size), ShortArray(640), 640))
                frame += size
            }
            assertEquals(packet.size, frame)
        }
    }

    @Test
    fun talkSendsStartOpusVoiceInBatchesOfFiveAndEnd() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                tone.copyInto(audioData, offset, 0, size)
                return size
            }
        })
        connect()

        // With one channel the header is type 2 followed by the id; with more it is type 3, a
        // count, then the ids.
        val oneChannel = byteArrayOf(2, 4)
        assertVoice(oneChannel, talk(intArrayOf(4), oneChannel))
        val twoChannels = byteArrayOf(3, 2, 4, 7)
        assertVoice(twoChannels, talk(intArrayOf(4, 7), twoChannels))
    }

    /** A voice packet as the server relays it, with the speaker's port after the type. */
    private fun voiceFrom(port: Int, channels: ByteArray, frames: Int): ByteArray {
        // The 100-byte output buffer limits each frame's size, so every size fits in the single
        // size byte.
        val encoder = OpusEncoder().apply { init(16000, 1, 2048); setBitrate(6000) }
        val opus = (1..frames).map { ByteArray(100).let { out -> out.copyOf(encoder.encode(tone, 640, out)) } }
        // The port comes right after the type, big-endian: 5002 gives 0x13 0x8A.
        val ids = if (channels.size == 1) channels else byteArrayOf(channels.size.toByte()) + channels
        return byteArrayOf(if (channels.size == 1) 2 else 3, (port shr 8).toByte(), port.toByte()) + ids +
            frames.toByte() + opus.map { it.size.toByte() }.toByteArray() + opus.reduce(ByteArray::plus)
    }

    @Test
    @Config(shadows = [ShortWritingAudioTrack::class])
    fun hearPlaysVoiceReportsTheSpeakerAndEndsAfterStopAndTimeoutUnlessTalkResumes() {
        val written = AtomicInteger()
        // Each frame of 640 16-bit samples reaches the track as 1280 bytes.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        connect()
        val speakers = LinkedBlockingQueue<Nullable<TalkingUser>>()
        ptt.talkingUser.subscribe { speakers.add(it) }
        // The subject first gives its current value, Absent.
        assertEquals(Nullable.Absent, speakers.take())

        server.send(voiceFrom(5002, byteArrayOf(4), 4))
        // Four buffered frames report no speaker; the fifth one starts playback and all five are
        // written, 5 × 1280 = 6400 bytes.
        assertNull(speakers.poll(300, TimeUnit.MILLISECONDS))
        server.send(voiceFrom(5002, byteArrayOf(4), 1))
        val first = (speakers.poll(5, TimeUnit.SECONDS) as Nullable.Present).value
        // The speaker is known by the port taken from the packet and by its channel ids.
        assertEquals(TalkingUser(5002, arrayOf(4)), first)
        awaitState { written.get() == 5 * 640 * 2 }

        // Nobody talks over a speaker.
        ptt.pttDown(intArrayOf(4))
        // Pressing while someone is speaking sends nothing, not even a start packet.
        assertNull(server.received.poll(500, TimeUnit.MILLISECONDS))

        // A new speaker mid-talk is reported again.
        server.send(voiceFrom(5003, byteArrayOf(4, 7), 1))
        assertEquals(TalkingUser(5003, arrayOf(4, 7)), (speakers.poll(5, TimeUnit.SECONDS) as Nullable.Present).value)

        // STOP pads the last batch of five with silence, then the timeout ends the talk.
        server.send(byteArrayOf(9))
        awaitState { written.get() == 10 * 640 * 2 }
        // The main looper hasn't been idled, so the timeout posted at STOP hasn't run, and no
        // Absent arrives.
        Thread.sleep(200)
        assertTrue(speakers.isEmpty())

        // Talk that resumes before the timeout is not cut off by it.
        server.send(voiceFrom(5002, byteArrayOf(4), 1))
        // The speaker has changed back from 5003 to 5002, so it is reported again.
        assertEquals(first, (speakers.poll(5, TimeUnit.SECONDS) as Nullable.Present).value)
        awaitState { written.get() == 11 * 640 * 2 }
        // Running the timeout's full delay now must not end this resumed talk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ListenerThread.TIMEOUT_MILLIS.toLong()))
        assertNull(speakers.poll(300, TimeUnit.MILLISECONDS))

        server.send(byteArrayOf(9))
        // The second STOP pads 11 frames up to 15, and after one more full timeout the talk ends
        // with Absent.
        awaitState { written.get() == 15 * 640 * 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ListenerThread.TIMEOUT_MILLIS.toLong()))
        assertEquals(Nullable.Absent, speakers.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun connectedGoesFalse15SecondsAfterTheLastPongAndPttDownThenSendsNothing() {
        connect()
        ptt.pttDown(intArrayOf())
        server.answerPings = false
        // The pongs stop. At 14 s after the last pong the state is still connected, and the sleep
        // gives an early drop time to show up.
        scheduler.advanceTimeBy(14, TimeUnit.SECONDS)
        Thread.sleep(300)
        assertTrue(ptt.connectedSubject.value!!)
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        awaitState { ptt.connectedSubject.value == false }

        // Once disconnected, a press sends nothing to the server.
        ptt.pttDown(intArrayOf(4))
        assertNull(server.received.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun listenerThreadDropsUnknownPacketsAndRestartsOnUndecodableOpus() {
        val events = LinkedBlockingQueue<String>()
        val queue = LinkedBlockingQueue<ByteArray>()
        val listener = ListenerThread(queue, object : ListenerThread.ListenerThreadCallbacks {
            override fun receivingStarted(talkingUser: TalkingUser?) { events.add("started") }
            override fun receivingStopped() { events.add("stopped") }
            override fun restartListener() { events.add("restart") }
        })
        listener.start()
        val voice = voiceFrom(5002, byteArrayOf(4), 5)
        // Type 5 is unknown, so the packet is dropped without any callback.
        queue.put(voice.copyOf().also { it[0] = 5 })
        assertNull(events.poll(500, TimeUnit.MILLISECONDS))

        // One frame of one byte: code 3, which needs a frame count that is missing.
        queue.put(byteArrayOf(2, 0x13, 0x89.toByte(), 4, 1, 1, 0x03))
        // The undecodable frame makes the listener ask for a restart instead of reporting that
        // receiving started.
        assertEquals("restart", events.poll(5, TimeUnit.SECONDS))
        listener.close()
    }

    @Test
    fun aClosedUdpNodeHearsNothingMore() {
        val node = RxUdpNode2("127.0.0.1", server.port)
        val packets = node.packets.test()
        // Sending is repeated until the server records a ping, which also gives the server the
        // node's address for send().
        awaitState { node.justSend(byteArrayOf(0)); server.pings.poll(200, TimeUnit.MILLISECONDS) != null }
        packets.awaitCount(1)
        node.close()
        // The close completes once the listener, woken from its receive, has let go of it.
        Thread.sleep(300)
        // The server answers to the node's last address, but after close a type-9 datagram must
        // not show up among the packets.
        server.send(byteArrayOf(9))
        Thread.sleep(500)
        assertTrue(packets.values().none { it.data!![0].toInt() == 9 })
    }

    @Test
    fun connectionManagerWithPortZeroReportsFalseAndOpensNoSocket() {
        val repo = FirestoreRepo()
        val connectionManager = ConnectionManager(repo)
        val socketOpen = connectionManager.socketOpen.test()
        // The test waits until ConnectionManager has subscribed to both subjects, so the values
        // pushed next reach it.
        awaitState { repo.segmentSubject.hasObservers() && repo.deviceSubject.hasObservers() }
        repo.segmentSubject.onNext(Nullable.Present(Segment("127.0.0.1")))
        repo.deviceSubject.onNext(Nullable.Present(Device("", "", 0)))
        // It waits up to a second for a second value; no value may be true, and the only value is
        // the first false.
        assertFalse(socketOpen.awaitCount(2, {}, 1000).values().contains(true))
        socketOpen.assertValue(false)
    }
}

/**
 * Robolectric's AudioTrack takes only byte writes: this hands ListenerThread's 16-bit writes on to
 * it as little-endian bytes, so its audio data listeners see them.
 */
@Implements(AudioTrack::class)
class ShortWritingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        // size shorts become size × 2 little-endian bytes, and the byte count returned is halved
        // back to shorts: 640 shorts give 1280 bytes and a return of 640.
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audioData, offset, size)
        return native_write_byte(bytes.array(), 0, size * 2, format, isBlocking) / 2
    }
}
