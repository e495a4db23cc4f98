/*
 * Plays received voice audio on its own thread. Byte packets come from a blocking queue and are
 * either control packets of up to three bytes or Opus packets that decode into 16 kHz mono PCM
 * frames. Decoded frames wait in a backlog until minPacketsBeforePlay of them exist; then the
 * track starts and every queued frame is written. A STOP pads the written count with silence and
 * arms a two-second timeout. stopTrack, reached from that timeout, the position listener or
 * another control packet, flushes the track and resets the counters, all under the thread lock.
 */
package com.briralio.pttclient.voice.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper

import com.briralio.mobileptt.helpers.ByteHelper
import com.briralio.mobileptt.models.TalkingUser
import com.score.rahasak.utils.OpusDecoder
import com.score.rahasak.utils.OpusError

import java.util.ArrayDeque
import java.util.Arrays
import java.util.concurrent.BlockingQueue

import timber.log.Timber

/**
 * Only close and restart tolerate a null callbacks; every other notifying path uses !! and throws
 * without one.
 */
class ListenerThread(private val receivedQueue: BlockingQueue<ByteArray>, private val callbacks: ListenerThreadCallbacks?) : Thread() {

    private val sampleRate = 16000
    private val numChannels = 1

    /**
     * 16000*2*1*20/1000 = 640; the same number sizes the short buffers, the notification period
     * and the playback-head divisor.
     */
    private val frameSize = sampleRate * 2 * numChannels * 20 / 1000 // 640 @ 16kHz, 20ms packet
    /**
     * The init block lowers this to 5, so 5 decoded frames must queue before playback and before a
     * STOP counts.
     */
    private var minPacketsBeforePlay = 10
    private var track: AudioTrack? = null

    private var closing: Boolean = false
    private var lastPacket: Long
    /**
     * Counts frames written to the track, silence padding included, not network packets; stopTrack
     * resets it to 0.
     */
    private var packetsReceived: Int = 0
    private var talkingStarted: Boolean = false
    /**
     * Port last reported through receivingStarted, compared per packet to detect a speaker change
     * mid-talk.
     */
    private var currentSpeaker: Int = 0


    private val playbackPositionUpdateListener = object : AudioTrack.OnPlaybackPositionUpdateListener {

        override fun onMarkerReached(track: AudioTrack) {}

        @Synchronized
        override fun onPeriodicNotification(track: AudioTrack) {
            try {
                // Once more than minPacketsBeforePlay frames were written and the head has reached
                // that count, e.g. 15 written and playTime 15.0, the talk has drained and the
                // track is stopped.
                val playTime = track.playbackHeadPosition.toFloat() / frameSize
                Timber.v("onPeriodicNotification:  %s/%s", playTime, packetsReceived)
                if (packetsReceived > minPacketsBeforePlay && playTime >= packetsReceived) {
                    stopTrack()
                }
            } catch (e: IllegalStateException) {
                // AudioTrack calls such as stop throw IllegalStateException on an uninitialized
                // track, so the owner is asked to restart.
                callbacks!!.restartListener()
            }

        }
    }

    private val decoder = OpusDecoder()
    /**
     * Holds decoded PCM between decode and the write to the track; the capacity hint is
     * 5*(0+40)=200.
     */
    private val audioBacklog = ArrayDeque<ShortArray>(AUDIO_BUFFER_LENGTH * (SILENCE_BUFFERS + 40))
    private val outBuf: ShortArray
    private val silence: ShortArray

    private val receivingTimeout = ReceivingTimeout()

    init {
        closing = false
        packetsReceived = 0
        minPacketsBeforePlay = 5
        talkingStarted = false
        lastPacket = System.currentTimeMillis()

        outBuf = ShortArray(frameSize)
        // A new ShortArray is all zeros, so this frame plays as silence and is shared by every
        // padding write.
        silence = ShortArray(frameSize)

        decoder.init(sampleRate, numChannels)
    }

    override fun run() {
        Timber.d("Starting ListenerThread")
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)

        // Only logged; the track sizes its buffer from frameSize instead.
        val minBufSize = AudioRecord.getMinBufferSize(sampleRate,
                if (numChannels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT)

        Timber.v("minBufSize: $minBufSize")

        // Stream mode with a buffer of 640*2*5 = 6400 bytes; frames are pushed with write as they
        // decode.
        track = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                if (numChannels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, frameSize * 2 * AUDIO_BUFFER_LENGTH, AudioTrack.MODE_STREAM)
        track!!.setPlaybackPositionUpdateListener(playbackPositionUpdateListener)
        track!!.setPositionNotificationPeriod(frameSize)

        // restart only asks the owner through callbacks; the loop below still runs with this
        // track.
        if (track!!.state != AudioTrack.STATE_INITIALIZED) {
            restart()
        }

        try {
            listening@ while (!Thread.interrupted() && !closing) {
                try {
                    val packets = ArrayList<ByteArray>()
                    // take blocks until one packet arrives, then drainTo moves every packet
                    // already waiting, so a burst is handled in one pass.
                    packets.add(receivedQueue.take())
                    if (receivedQueue.isNotEmpty()) {
                        receivedQueue.drainTo(packets)
                    }

                    val currentTime = System.currentTimeMillis()
                    Timber.v("Received new packets: " + packets.size + ", " + (lastPacket - currentTime) + "ms")
                    lastPacket = currentTime

                    // Each packet is handled under the lock that stopTrack takes, so the timeout
                    // and the position listener never meet a write to the track.
                    for (packet in packets) synchronized(this) {
                        // Control packets are three bytes or fewer and only their first byte is
                        // read.
                        if (packet.size <= 3) {
                            Timber.v("packet.length == 1: packetsReceived: " + packetsReceived)
                            if (packet[0] == STOP.toByte() && packetsReceived >= minPacketsBeforePlay) {
                                Timber.d("pttUp received")
                                // Pads the written count to a multiple of AUDIO_BUFFER_LENGTH:
                                // with 12 written, mod is 2 and three silence frames bring it to
                                // 15.
                                val mod = packetsReceived % AUDIO_BUFFER_LENGTH
                                if (mod > 0) {
                                    // Fill incomplete audio buffer with silence
                                    for (i in mod until AUDIO_BUFFER_LENGTH) {
                                        Timber.v("Writing silence")
                                        track!!.write(silence, 0, silence.size)
                                        packetsReceived++
                                    }
                                }
                                // Playback is not stopped here; the listener stops it when the
                                // head reaches the written count, or the timeout does after
                                // TIMEOUT_MILLIS unless talk resumes.
                                receivingTimeout.start()
                            } else {
                                // Any other control byte, or a STOP before 5 frames were written,
                                // ends reception at once.
                                Timber.d("Timeout received")
                                stopTrack()
                            }
                            continue
                        }
                        // New talk cancels the countdown of an earlier STOP.
                        receivingTimeout.stop()
                        // decode appends frames to audioBacklog; on a parse failure it returns
                        // null, yet frames decoded before the failure stay queued.
                        val user = decode(packet)

                        // A null user still starts playback but leaves currentSpeaker unchanged.
                        if (!talkingStarted && audioBacklog.size >= minPacketsBeforePlay) {
                            Timber.d("talkingStarted: ${user?.port}")
                            talkingStarted = true
                            user?.let { currentSpeaker = it.port }
                            callbacks!!.receivingStarted(user)
                            if (!resumeListening()) {
                                Timber.w("Could not resume audio. Restarting.")
                                // Leaving the outer loop runs the finally block, which releases
                                // the track and closes the decoder; a restart was already
                                // requested.
                                break@listening
                            }
                        }

                        // A new port during a talk is reported as a new start without touching the
                        // track.
                        if (talkingStarted && user != null && currentSpeaker != user.port) {
                            currentSpeaker = user.port
                            callbacks!!.receivingStarted(user)
                        }

                        // Drains the whole backlog; a blocking write waits for buffer space, which
                        // paces this thread.
                        if (talkingStarted && audioBacklog.size > 0) {
                            var pcm: ShortArray? = audioBacklog.poll()
                            while (pcm != null) {
                                track!!.write(pcm, 0, pcm.size)
                                packetsReceived++
                                pcm = audioBacklog.poll()
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Any error in one batch, an InterruptedException from take included, is only
                    // logged and the loop continues.
                    Timber.e(ex, "run: Inner Exception")
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "run: Outer Exception")
            callbacks!!.restartListener()
        } finally {
            Timber.d("run: Listening thread closing")
            // Done under the thread lock so stopTrack never meets a half-released track;
            // afterwards it sees null and skips the track.
            synchronized(this) {
                if (track != null) {
                    if (track!!.state == AudioTrack.STATE_INITIALIZED) {
                        track!!.stop()
                    }
                    track!!.release()
                    track = null
                }
            }
            decoder.close()
        }
    }

    private fun resumeListening(): Boolean {
        // A state above STATE_UNINITIALIZED and a playState below PLAYSTATE_PLAYING mean a usable
        // track that is stopped or paused.
        if (track!!.state > AudioTrack.STATE_UNINITIALIZED) {
            if (track!!.playState < AudioTrack.PLAYSTATE_PLAYING) {
                Timber.d("resumeListening: track.play()")
                track!!.setPlaybackPositionUpdateListener(playbackPositionUpdateListener)
                track!!.setPositionNotificationPeriod(frameSize)
                track!!.play()
            }
            return true
        } else {
            restart()
        }
        // False means a restart was requested and the caller leaves its loop.
        return false
    }

    /**
     * Pauses without flushing, so written frames remain in the track; a missing or uninitialized
     * track requests a restart instead.
     */
    fun pauseListening() {
        if (track != null && track!!.state > AudioTrack.STATE_UNINITIALIZED) {
            track!!.pause()
        } else {
            restart()
        }
    }

    fun close() {
        // closing ends the loop at its next check; the STOP packet wakes a blocked take and is
        // itself handled once before the loop exits.
        closing = true
        try {
            receivedQueue.put(byteArrayOf(STOP.toByte()))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        callbacks?.receivingStopped()
    }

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
        audioBacklog.clear()
        // With SILENCE_BUFFERS at 0 this adds nothing and the backlog stays empty.
        for (i in 0 until AUDIO_BUFFER_LENGTH * SILENCE_BUFFERS) {
            audioBacklog.add(silence)
        }
        packetsReceived = 0
    }

    private fun restart() {
        if (callbacks != null) {
            Timber.w("restart")
            callbacks.restartListener()
        }
    }

    @Synchronized
    private fun decode(packet: ByteArray): TalkingUser? {
        // Packet layout: byte 0 is the type, bytes 1-2 the port, then type-specific channel
        // bytes, a frame count, one length byte per frame, then the Opus frames. For type 2 with
        // two frames, the count is at 4, the lengths at 5 and 6, and the frames start at 7.
        try {
            var offset = 1
            val port = ByteHelper.bytesToInt(Arrays.copyOfRange(packet, offset, offset + 2))
            offset += 2
            var channels: Array<Int?> = arrayOf()
            if (packet[0] == 2.toByte()) {
                channels += ByteHelper.toUnsignedInt(packet[offset])
                offset++
            } else if (packet[0] == 3.toByte()) {
                // Type 3 carries a count followed by that many channel id bytes.
                val channelCount = ByteHelper.toUnsignedInt(packet[offset])
                offset++
                offset += channelCount
                // With two channels: count at 3, ids at 4 and 5, frame count at 6, lengths from 7,
                // frames after them.
                val ids = Arrays.copyOfRange(packet, offset - channelCount, offset)
                for (id in ids) {
                    channels += ByteHelper.toUnsignedInt(id)
                }
            } else {
                // Other packet types fail on the read below and are dropped
                offset = -1
            }
            // An index past the packet end throws here and the generic catch returns null.
            val numFrames = ByteHelper.toUnsignedInt(packet[offset])
            // The frame lengths come first, followed by the frames themselves
            var frameOffset = offset + 1 + numFrames
            // With numFrames 0 the range is empty: no audio is queued, but a TalkingUser is still
            // returned.
            for (i in 1..numFrames) {
                val len = ByteHelper.toUnsignedInt(packet[offset + i])
                val opusFrame = Arrays.copyOfRange(packet, frameOffset, frameOffset + len)
                val nSamples = decoder.decode(opusFrame, outBuf, frameSize)
                // outBuf is reused, so only its first nSamples values are copied before the next
                // decode overwrites it.
                audioBacklog.add(Arrays.copyOfRange(outBuf, 0, nSamples))
                frameOffset += len
            }
            return TalkingUser(port, channels)
        } catch (ex: OpusError) {
            Timber.e(ex, "decode: Opus error")
            callbacks!!.restartListener()
        } catch (ex: Exception) {
            Timber.e(ex, "decode: Outer Exception")
        }
        return null

    }

    /**
     * start removes any pending post before posting again, so repeated STOPs extend the two-second
     * wait instead of stacking stops.
     */
    internal inner class ReceivingTimeout {
        private var handler: Handler?
        private val runnable = Runnable {
            Timber.d("ReceivingTimeout: Timed Out")
            stopTrack()
        }

        init {
            handler = Handler(Looper.getMainLooper())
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

        /**
         * After close the handler is null, so start or stop would throw on handler!!.
         */
        @Synchronized
        fun close() {
            if (handler != null) {
                Timber.d("ReceivingTimeout: close")
                handler!!.removeCallbacks(runnable)
                handler = null
            }
        }
    }

    interface ListenerThreadCallbacks {
        fun receivingStopped()
        fun receivingStarted(user: TalkingUser?)
        fun restartListener()
    }

    companion object {
        /**
         * First byte of a speaker-released control packet; close enqueues one as well.
         */
        const val STOP = 9
        private const val SILENCE_BUFFERS = 0
        private const val AUDIO_BUFFER_LENGTH = 5
        val TIMEOUT_MILLIS = 2000
    }
}
