/*
 * Decodes incoming Opus voice packets and plays them as 16-bit mono PCM through a streaming
 * AudioTrack on its own audio-priority thread. The run loop takes batches from the blocking queue
 * and decodes their frames into a backlog. Playback starts only once the backlog holds
 * minPacketsBeforePlay frames; after that the backlog is written to the track and the callbacks
 * are told who is talking. Short control packets either pad the track and arm a two-second timeout
 * or stop it at once. The per-packet block, decode and stopTrack all lock the thread object, and
 * the timeout runnable and position listener change state only through stopTrack.
 */
package com.briralio.mobileptt.voice.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.briralio.mobileptt.helpers.ByteHelper
import com.briralio.mobileptt.models.TalkingUser
import com.score.rahasak.utils.OpusDecoder
import com.score.rahasak.utils.OpusError
import timber.log.Timber
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Queue
import java.util.concurrent.BlockingQueue

class ListenerThread(
    private val receivedQueue: BlockingQueue<ByteArray>,
    private val callbacks: ListenerThreadCallbacks?
) : Thread() {
    private val sampleRate = 16000

    private val numChannels = 1

    // Samples per 20 ms frame at 16 kHz
    private val frameSize = 640

    /**
     * The init block below overwrites this with 5, because initializers run in order. That value
     * is the backlog size needed to start playback and the frame count a STOP needs to be
     * honoured.
     */
    private var minPacketsBeforePlay = 10

    private var track: AudioTrack? = null

    /**
     * Counts frames written to the track since the last stopTrack, silence padding included.
     * stopTrack resets it to 0.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    private var packetsReceived = 0

    private var closing = false

    private var talkingStarted = false

    /**
     * Port of the last reported talker; a packet from a different port triggers another
     * receivingStarted.
     */
    private var currentSpeaker = 0

    private val playbackPositionUpdateListener: AudioTrack.OnPlaybackPositionUpdateListener =
        object : AudioTrack.OnPlaybackPositionUpdateListener {
            @Synchronized
            override fun onPeriodicNotification(track: AudioTrack) {
                try {
                    // The head position is converted to frames: 6400 samples / 640 = 10.0. Once
                    // more than minPacketsBeforePlay frames were written and the head reaches the
                    // written count (12 written, head 12.0), the track is stopped.
                    val headPos = track.playbackHeadPosition.toFloat() / frameSize
                    Timber.v(
                        "onPeriodicNotification:  %s/%s",
                        headPos,
                        packetsReceived
                    )
                    if (packetsReceived > minPacketsBeforePlay) {
                        if (headPos >= packetsReceived) {
                            stopTrack()
                        }
                    }
                } catch (e: IllegalStateException) {
                    // Requires non-null callbacks.
                    callbacks!!.restartListener()
                }
            }

            override fun onMarkerReached(track: AudioTrack) {}
        }

    private var lastPacket = System.currentTimeMillis()

    /**
     * 200 is only the deque's initial capacity; the deque grows past it.
     */
    private val audioBacklog: Queue<ShortArray> = ArrayDeque(200)

    init {
        minPacketsBeforePlay = 5
    }

    /**
     * The decoder reuses this buffer for every frame, so decode copies each result out.
     */
    private val outBuf = ShortArray(frameSize)

    /**
     * One all-zero frame, shared by every padding write and backlog entry.
     */
    private val silence = ShortArray(frameSize)

    private val decoder = OpusDecoder()

    init {
        // Decoder is set up once per thread; run's finally closes it.
        decoder.init(sampleRate, numChannels)
    }

    private val receivingTimeout = ReceivingTimeout()

    /**
     * Pauses an initialized track in place; any other state asks the callbacks to restart the
     * listener.
     */
    fun pauseListening() {
        track?.let {
            // A state above STATE_UNINITIALIZED means the track was initialized; otherwise the
            // listener is restarted.
            if (it.state > AudioTrack.STATE_UNINITIALIZED) {
                it.pause()
                return
            }
        }
        restart()
    }

    override fun run() {
        Timber.d("Starting ListenerThread")

        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // This value is only logged; the track's buffer is sized from frameSize instead.
        val minBufSize = AudioRecord.getMinBufferSize(
            sampleRate,
            if (numChannels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        Timber.v("minBufSize: $minBufSize")

        // Buffer is 640 samples × 2 bytes × 5 = 6400 bytes, which holds five frames.
        track = AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            if (numChannels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT, frameSize * 2 * AUDIO_BUFFER_LENGTH,
            AudioTrack.MODE_STREAM
        )
        track!!.setPlaybackPositionUpdateListener(playbackPositionUpdateListener)
        // A periodic notification fires once per frame of playback.
        track!!.positionNotificationPeriod = frameSize

        // After a failed init a restart is requested, but the loop still runs.
        if (track!!.state != AudioTrack.STATE_INITIALIZED) {
            restart()
        }

        try {
            try {
                // Ends on interrupt, on closing, or through the break when playback cannot resume.
                listening@ while (!interrupted() && !closing) {
                    try {
                        val packets: MutableList<ByteArray> = ArrayList()

                        // The packet blocks
                        packets.add(receivedQueue.take())
                        // This retrieves anything that may have come in while working with the previous messages
                        if (receivedQueue.size > 0) {
                            // Pulls everything already queued, so one batch is handled per
                            // wake-up.
                            receivedQueue.drainTo(packets)
                        }

                        val currentTime = System.currentTimeMillis()
                        Timber.v(
                            "Received new packets: " + packets.size + ", " + (lastPacket - currentTime) + "ms"
                        )
                        lastPacket = currentTime

                        // Each packet is handled under the lock that stopTrack takes, so the
                        // timeout and the position listener never meet a write to the track.
                        for (packet in packets) synchronized(this) {
                            // Packets of three bytes or fewer are control packets, not audio.
                            if (packet.size <= 3) {
                                Timber.v("packet.length == 1: packetsReceived: $packetsReceived")
                                // A STOP is honoured only after enough frames have played. A STOP
                                // arriving earlier, or any other control byte, stops the track
                                // immediately.
                                if (packet[0].toInt() == STOP && packetsReceived >= minPacketsBeforePlay) {
                                    Timber.d("pttUp received")

                                    // Complete a partial buffer with silence so we don't have some buffers synced up and others not

                                    var noOfBuffers = packetsReceived % AUDIO_BUFFER_LENGTH

                                    if (noOfBuffers > 0) {
                                        while (noOfBuffers < AUDIO_BUFFER_LENGTH) {
                                            Timber.v("Writing silence")
                                            track!!.write(silence, 0, silence.size)
                                            packetsReceived++
                                            noOfBuffers++
                                        }
                                    }

                                    // Start a countdown timer in case we don't get a timeout
                                    receivingTimeout.start()
                                } else {
                                    Timber.d("Timeout received")
                                    stopTrack()
                                }
                                // Control packets are never decoded.
                                continue
                            }

                            // New talk cancels the countdown of an earlier STOP.
                            receivingTimeout.stop()
                            val talkingUser = decode(packet)

                            // Example: a first packet with 2 frames and a second with 3 reach 5
                            // and start playback.
                            if (!talkingStarted && audioBacklog.size >= minPacketsBeforePlay) {
                                Timber.d("talkingStarted: ${talkingUser?.port}")
                                talkingStarted = true
                                // A null user means decode failed; the previous speaker port is
                                // kept.
                                talkingUser?.let { currentSpeaker = it.port }
                                callbacks!!.receivingStarted(talkingUser)

                                // Resume fails only for an uninitialized track. The break leaves
                                // the loop and the finally block releases everything.
                                if (!resumeListening()) {
                                    Timber.w("Could not resume audio. Restarting.")
                                    break@listening
                                }
                            }

                            if (talkingStarted) {
                                if (talkingUser != null && currentSpeaker != talkingUser.port) {
                                    currentSpeaker = talkingUser.port
                                    callbacks!!.receivingStarted(talkingUser)
                                }
                            }

                            if (talkingStarted && audioBacklog.isNotEmpty()) {
                                var data: ShortArray? = audioBacklog.poll()
                                while (data != null) {
                                    track!!.write(data, 0, data.size)
                                    packetsReceived++
                                    data = audioBacklog.poll()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "run: Inner Exception")
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "run: Outer Exception")
                // Failures outside the per-batch try end the loop and ask for a restart.
                callbacks!!.restartListener()
            }
        } finally {
            Timber.d("run: Listening thread closing")
            // Locked so that a concurrent stopTrack cannot touch the track while it is released.
            // Setting it to null makes stopTrack skip it afterwards.
            synchronized(this) {
                track?.run {
                    if (state == AudioTrack.STATE_INITIALIZED) {
                        stop()
                    }
                    release()
                    track = null
                }
            }

            decoder.close()
        }
    }

    /**
     * A play state below PLAYING means stopped or paused. The listener and period are registered
     * again before play. Returns false after requesting a restart when the track is uninitialized.
     */
    private fun resumeListening(): Boolean {
        if (track!!.state > AudioTrack.STATE_UNINITIALIZED) {
            if (track!!.playState < AudioTrack.PLAYSTATE_PLAYING) {
                Timber.d("resumeListening: track.play()")
                track!!.setPlaybackPositionUpdateListener(playbackPositionUpdateListener)
                track!!.positionNotificationPeriod = frameSize
                track!!.play()
            }

            return true
        } else {
            restart()
        }

        return false
    }

    /**
     * Sets the closing flag and enqueues a one-byte STOP to wake a blocked take(). That packet is
     * handled like any STOP before the loop sees closing.
     */
    fun close() {
        closing = true
        try {
            receivedQueue.put(byteArrayOf(STOP.toByte()))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        callbacks?.receivingStopped()
    }

    /**
     * Resets playback state for the next talk burst. The backlog is refilled with SILENCE_BUFFERS
     * × AUDIO_BUFFER_LENGTH = 0 × 5 frames, so it ends empty. Requires non-null callbacks.
     */
    @Synchronized
    internal fun stopTrack() {
        Timber.d("stopTrack: Stopping track")

        talkingStarted = false
        callbacks!!.receivingStopped()

        receivingTimeout.stop()

        if (track != null) {
            track!!.stop()
            track!!.flush()
        }

        packetsReceived = 0

        audioBacklog.clear()
        for (i in 0 until SILENCE_BUFFERS * AUDIO_BUFFER_LENGTH) {
            audioBacklog.add(silence)
        }
    }

    /**
     * Without callbacks nothing happens.
     */
    private fun restart() {
        if (callbacks != null) {
            Timber.w("restart")
            callbacks.restartListener()
        }
    }

    /**
     * Packet layout: byte 0 is the type, bytes 1–2 the port, then channel bytes, a frame count, a
     * table of one-byte frame sizes and the Opus frames. For type 2 with two frames of 40 and 35
     * bytes, the count sits at index 4, frames span 7..47 and 47..82.
     */
    @Synchronized
    private fun decode(packet: ByteArray): TalkingUser? {
        try {
            // The port is read from bytes 1–2 for every packet type.
            val portBytes = Arrays.copyOfRange(packet, 1, 3)
            val port = ByteHelper.bytesToInt(portBytes)

            var channels = arrayOf<Int?>()
            // Stays negative for unknown packet types, so reading the packet count fails
            var start = -1

            // Type 2 carries one channel id at byte 3. Type 3 has a channel count at byte 3
            // followed by that many ids, so with 2 channels the frame count sits at index 6.
            if (packet[0].toInt() == 2) {
                channels = channels.plus(ByteHelper.toUnsignedInt(packet[3]))
                start = 4
            } else if (packet[0].toInt() == 3) {
                val channelCount = ByteHelper.toUnsignedInt(packet[3])

                val channelIds = Arrays.copyOfRange(packet, 4, 4 + channelCount)

                for (channelId in channelIds) {
                    channels = channels.plus(ByteHelper.toUnsignedInt(channelId))
                }

                start = 4 + channelCount
            }

            // Reads the frame count and moves start onto the size table.
            val nbPackets = ByteHelper.toUnsignedInt(
                packet[start++]
            )
            // Opus frames follow the table of frame sizes
            var startSize = start + nbPackets

            for (i in 1..nbPackets) {
                // Each frame ends at its start plus its size byte; the next frame begins where
                // this one ends.
                val finalSize = startSize + ByteHelper.toUnsignedInt(packet[start++])
                val sizedPacket = Arrays.copyOfRange(packet, startSize, finalSize)
                val pcmSize = decoder.decode(sizedPacket, outBuf, frameSize)

                // Only the pcmSize samples the decoder produced are kept.
                val audioData = Arrays.copyOfRange(outBuf, 0, pcmSize)
                audioBacklog.add(audioData)
                startSize = finalSize
            }

            return TalkingUser(port, channels)
        } catch (e: OpusError) {
            Timber.e(e, "decode: Opus error")
            callbacks!!.restartListener()
        } catch (e: Exception) {
            // Covers out-of-range reads, such as start -1 for unknown types; the result is null.
            Timber.e(e, "decode: Outer Exception")
        }
        return null
    }

    /**
     * Posts the runnable to the main looper, where it calls stopTrack after TIMEOUT_MILLIS. start
     * cancels any pending run first, so at most one is queued. close drops the handler.
     */
    internal inner class ReceivingTimeout {
        private var handler: Handler? = Handler(Looper.getMainLooper())

        private val runnable = Runnable {
            Timber.d("ReceivingTimeout: Timed Out")
            stopTrack()
        }

        @Synchronized
        fun start() {
            stop()
            handler!!.postDelayed(runnable, TIMEOUT_MILLIS.toLong())
        }

        @Synchronized
        fun stop() {
            Timber.d("ReceivingTimeout: stop")
            handler!!.removeCallbacks(runnable)
        }

        @Synchronized
        fun close() {
            if (handler != null) {
                Timber.d("ReceivingTimeout: close")
                handler!!.removeCallbacks(runnable)
                handler = null
            }
        }
    }

    /**
     * receivingStopped can be called from stopTrack, the timeout or close, as well as from the
     * listener thread.
     */
    interface ListenerThreadCallbacks {
        fun receivingStarted(talkingUser: TalkingUser?)
        fun receivingStopped()
        fun restartListener()
    }

    companion object {
        /**
         * Frames held by the track buffer; it is also the unit that partial buffers are padded to.
         */
        private const val AUDIO_BUFFER_LENGTH = 5

        @Suppress("SameParameterValue")
        private const val SILENCE_BUFFERS = 0

        /**
         * Delay in ms after an honoured STOP before the track is stopped, unless new audio cancels
         * it.
         */
        val TIMEOUT_MILLIS = 2000

        /**
         * First byte of a control packet that ends a talk burst.
         */
        const val STOP = 9
    }
}
