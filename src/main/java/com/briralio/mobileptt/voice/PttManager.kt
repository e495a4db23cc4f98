/*
 * Connects a recorder and a connection manager for push-to-talk voice. Recorded audio packets are
 * batched with a channel header into frames and sent. Incoming voice packets go into a bounded
 * queue that a ListenerThread drains, and its callbacks publish who is talking. `start` must run
 * first, because `connected` is set only by its subscription and `pttDown` ignores presses until
 * it is true. `pttDown` builds the header and stops the listener; `pttUp` flushes the batch, sends
 * a stop packet and restarts the listener.
 */
package com.briralio.mobileptt.voice

import android.util.Log

import com.briralio.mobileptt.helpers.ByteHelper
import com.briralio.mobileptt.models.TalkingUser
import com.briralio.mobileptt.voice.audio.ListenerThread
import com.briralio.mobileptt.voice.audio.Recorder
import com.briralio.mobileptt.voice.managers.ConnectionManager
import com.briralio.mobileptt.voice.udp.Packet
import com.briralio.pttclient.voice.util.Nullable
import com.briralio.pttclient.voice.util.asNullable

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class PttManager(
    private val connectionManager: ConnectionManager,
    private val recorder: Recorder
) : ListenerThread.ListenerThreadCallbacks {
    private var compositeDisposable: CompositeDisposable? = null
    private var connected: Boolean = false
    /**
     * Holds up to 100 incoming payloads; when full, `put` blocks the observer thread until the
     * listener takes one.
     */
    private var receivedQueue: BlockingQueue<ByteArray> = ArrayBlockingQueue(100)

    private val sending = AtomicBoolean(false)
    private val receiving = AtomicBoolean(false)
    private var listenThread: ListenerThread? = null
    /**
     * Assigned only in `pttDown`; `stop` and `pttUp` touch it only while `sending` is true.
     */
    private lateinit var header: ByteArray

    private val multiPacketCount = 5
    /**
     * Byte 0 holds the batched packet count and bytes 1..count hold each packet's size, truncated
     * to a byte.
     */
    private val voiceHeader = ByteArray(50)
    private var packetCount = 0
    private val dataBuffer = ByteArray(2048)
    private var dataCount = 0

    var talkingUserSubject: BehaviorSubject<Nullable<TalkingUser>> = BehaviorSubject.createDefault(Nullable.Absent)
    var iAmTalkingSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    var connectedSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()


    fun start() {
        Log.i("DEBUG", "START")
        compositeDisposable?.dispose()
        compositeDisposable = CompositeDisposable()

        // No `observeOn`, so `enqueue` runs on whatever thread the recorder emits on.
        compositeDisposable?.add(recorder.packets.subscribe(
            //audioPackets
            { bytes: ByteArray ->
                Log.i("DEBUG", bytes.joinToString(""))
                iAmTalkingSubject.onNext(true)
                enqueue(bytes)
            },
            { Timber.e(it)}
        ))
        compositeDisposable?.add(
            connectionManager.voicePackets
                .observeOn(Schedulers.newThread())
                .subscribe(
                    { packet: Packet ->
                        Timber.d("voicePackets: %s, %s", packet.data?.size, ByteHelper.bytesToHex(packet.data))
                        receivedQueue.put(packet.data)
                    },
                    { Timber.e(it)}
                )
        )
        compositeDisposable?.add(
            connectionManager.connected
                .observeOn(Schedulers.io())
                .subscribe(
                    //connected
                    { b: Boolean ->
                        Log.i("DEBUG", "Connected: $b")
                        connected = b
                        connectedSubject.onNext(connected)
                    },
                    { Timber.e(it) }
                )
        )
        startListener()
    }


    /**
     * Does the same sending teardown as `pttUp`, but does not emit `iAmTalking` false or restart
     * the listener.
     */
    fun stop() {
        compositeDisposable?.dispose()
        stopListener()
        if (sending.get()) {
            recorder.stopRecording()
            flushQueue()
            header[0] = ListenerThread.STOP.toByte()
            connectionManager.send(header)
            sending.set(false)
        }
    }

    @Synchronized
    private fun startListener() {
        Timber.d("startListener")
        stopListener()
        listenThread = ListenerThread(receivedQueue, this)
        listenThread!!.start()
    }

    @Synchronized
    private fun stopListener() {
        Timber.d("stopListener")
        if (listenThread != null) {
            listenThread?.close()
        }
        listenThread = null
    }

    private fun enqueue(packet: ByteArray) {
        Timber.d("enqueue packet: %s, %s", packet.size, ByteHelper.bytesToHex(packet))
        // With the third packet of 40 bytes, `packetCount` becomes 3, `voiceHeader[0]` is 3,
        // `voiceHeader[3]` is 40, and the audio is copied at the current `dataCount` offset.
        packetCount++
        voiceHeader[0] = packetCount.toByte()
        voiceHeader[packetCount] = packet.size.toByte()
        System.arraycopy(packet, 0, dataBuffer, dataCount, packet.size)
        dataCount += packet.size

        // Sends a frame after every five packets, which keeps `packetCount` within `voiceHeader`'s
        // slots.
        if (packetCount == multiPacketCount) {
            flushQueue()
        }
    }

    private fun flushQueue() {
        Timber.d("flushQueue packet: %s, %s", packetCount, dataCount)
        if (packetCount > 0) {
            // The frame is header, counts and sizes, then audio. For header [2, 7] with packets of
            // 30 and 32 bytes, it is [2, 7, 2, 30, 32] followed by 62 audio bytes, 67 bytes in
            // all.
            val bytes = ByteHelper.concatByteArrays(
                header,
                voiceHeader.copyOfRange(0, packetCount + 1),
                dataBuffer.copyOfRange(0,dataCount))
            Timber.d("voice packet: %s, %s", bytes.size, ByteHelper.bytesToHex(bytes))
            connectionManager.send(bytes)
            packetCount = 0
            dataCount = 0
        }
    }

    fun pttDown(channels: IntArray) {
        // Refuses to transmit while another user's audio is being received or while disconnected.
        if (receiving.get() || !connected) {
            return
        }

        try {
            when {
                channels.isEmpty() -> {
                    Timber.d("pttDown: channels: empty")
                    return
                }
                // Only the call that flips `sending` from false to true builds a header and starts
                // recording, so repeated presses are ignored.
                sending.compareAndSet(false, true) -> {
                    when(channels.size) {
                        1 -> {
                            Timber.d("pttDown: channel: ${channels[0]}")
                            // The single-channel header is [2, channel].
                            header = byteArrayOf(2, channels[0].toByte())
                        }
                        else -> {
                            Timber.d("pttDown: multi-channel: ${channels[0]},${channels[1]}")
                            // The multi-channel header is [3, count, channels...]; channels [4, 9]
                            // give [3, 2, 4, 9].
                            header = ByteArray(channels.size + 2).apply {
                                this[0] = 3
                                this[1] = channels.size.toByte()

                                for (i in channels.indices) {
                                    this[i + 2] = channels[i].toByte()
                                }
                            }
                        }
                    }
                    // The listener is closed while sending, so received audio is not processed
                    // during transmission.
                    stopListener()
                    // The start packet is a clone with byte 0 set to 1, so `header` keeps 2 or 3
                    // for the voice frames.
                    val data: ByteArray = header.clone().apply { this[0] = 1 }
                    connectionManager.send(data)
                    recorder.startRecording()
                }
            }
        } catch(e: Exception) {
            Timber.e(e)
        }
    }

    fun pttUp() {
        if (sending.get()) {
            recorder.stopRecording()
            // The remaining batched packets are sent before the stop packet so no audio is lost.
            // Writing the stop code into `header` leaves it unusable until the next `pttDown`
            // rebuilds it.
            flushQueue()
            header[0] = ListenerThread.STOP.toByte()
            connectionManager.send(header)
            sending.set(false)

            iAmTalkingSubject.onNext(false)
            startListener()
        }
    }

    /**
     * Repeated equal values are dropped, and slow consumers get only the latest value.
     */
    val talkingUser: Flowable<Nullable<TalkingUser>>
        get() = talkingUserSubject
            .distinctUntilChanged()
            .toFlowable(BackpressureStrategy.LATEST)

    /**
     * While `receiving` is true, `pttDown` returns without sending.
     */
    override fun receivingStarted(user: TalkingUser?) {
        talkingUserSubject.onNext(user.asNullable())
        receiving.set(true)
    }

    override fun receivingStopped() {
        Log.i("DEBUG", "receivingStopped")
        talkingUserSubject.onNext(Nullable.Absent)
        receiving.set(false)
    }

    /**
     * Clears the talking user, then replaces the listener thread with a new one on the same queue.
     */
    override fun restartListener() {
        receivingStopped()
        startListener()
    }
}
