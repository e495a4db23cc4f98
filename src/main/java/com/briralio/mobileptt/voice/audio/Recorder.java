/*
 * Captures microphone audio on a background thread, encodes each frame with Opus and publishes it
 * to subscribers of packets. startRecording opens an AudioRecord and starts a RecordingRunnable,
 * which fills one frame of 16-bit mono PCM, encodes it and emits the result. stopRecording clears
 * the shared recordingInProgress flag that ends that loop, then releases the recorder. packets is
 * one shared stream, and its emitter is captured when the first subscriber connects.
 */
package com.briralio.mobileptt.voice.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.score.rahasak.utils.OpusEncoder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.nio.BufferOverflowException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class Recorder {
    /**
     * Shared with the recording thread: the loop runs while it is true, and a frame finished after
     * it turns false is not encoded.
     */
    private final AtomicBoolean recordingInProgress = new AtomicBoolean(false);
    private boolean closed = false;
    private Thread recordingThread;

    private int frameSize = 640;
    private int sampleRate = 16000;
    private int bitrate = 6000;
    private int numChannels = 1;

    /**
     * One frame of 16-bit PCM: 1 channel × 640 samples × 2 bytes = 1280 bytes, which is 40 ms at
     * 16000 Hz.
     */
    private byte[] recordingBuffer = new byte[numChannels * frameSize * 2];
    private final OpusEncoder encoder = new OpusEncoder();
    private final byte[] encodingBuffer;

    public Observable<byte[]> packets;
    private ObservableEmitter<byte[]> emitter;

    AudioRecord audioRecord;

    public Recorder(){
        // 2048 is the Opus VoIP application mode
        encoder.init(sampleRate, numChannels, 2048);
        encoder.setBitrate(bitrate);
        // Holds one encoded frame; at 6000 bit/s a 40 ms frame averages 6000 × 0.04 / 8 = 30
        // bytes.
        encodingBuffer = new byte[100];
        // autoConnect() subscribes upstream only on the first subscriber, and only then is emitter
        // set. Frames read before that fail in the catch below.
        packets = Observable.<byte[]>create(emitter -> this.emitter = emitter).publish().autoConnect();
    }

    /**
     * Calls made while recording is in progress are ignored. The flag is set after the recorder
     * starts and before the thread starts, so the loop sees it true on entry.
     */
    public void startRecording() {
        if (!this.recordingInProgress.get()) {
            // The buffer matches one recordingBuffer frame.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordingBuffer.length);
            audioRecord.startRecording();
            recordingInProgress.set(true);

            Log.i("DEBUG", "Start Recording");

            recordingThread = new Thread(new RecordingRunnable(), "Recording Thread");
            recordingThread.start();
        }
    }

    /**
     * The flag is cleared before the recorder is released; a read still running may then fail,
     * which the inner catch logs, and the loop exits because the flag is false.
     */
    public void stopRecording() {
        if (audioRecord == null) {
            return;
        }
        Log.i("DEBUG", "Stop Recording");
        recordingInProgress.set(false);
        audioRecord.stop();
        audioRecord.release();

        audioRecord = null;
        recordingThread = null;
    }

    /**
     * Maps a negative AudioRecord.read result to its constant name for logging; any other code is
     * shown as Unknown with its number.
     */
    private String getBufferReadFailureReason(int errorCode) {
        switch (errorCode) {
            case AudioRecord.ERROR_INVALID_OPERATION:
                return "ERROR_INVALID_OPERATION";
            case AudioRecord.ERROR_BAD_VALUE:
                return "ERROR_BAD_VALUE";
            case AudioRecord.ERROR_DEAD_OBJECT:
                return "ERROR_DEAD_OBJECT";
            case AudioRecord.ERROR:
                return "ERROR";
            default:
                return "Unknown (" + errorCode + ")";
        }
    }

    private class RecordingRunnable implements Runnable {

        @Override
        public void run() {
            //record ongoing message
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            try {
                // Thread.interrupted() clears the interrupt status as it checks it.
                while (!Thread.interrupted() && recordingInProgress.get()) {
                    //read the data into the buffer
                    try {
                        int bytesRead = 0;
                        int remaining = recordingBuffer.length;
                        int destPos = 0;
                        // read may return fewer bytes than requested, so this repeats, advancing
                        // destPos, until all 1280 bytes are filled.
                        while (remaining > 0) {
                            bytesRead = audioRecord.read(recordingBuffer, destPos, remaining);
                            // Negative values are error codes. The throw is caught below and
                            // logged, and the outer loop reads again after a pause.
                            if (bytesRead < 0) {
                                Timber.e("AudioRecord read error: %s", getBufferReadFailureReason(bytesRead));
                                throw new RuntimeException("audioRecord.read() returned error " + bytesRead);
                            }
                            destPos += bytesRead;
                            remaining -= bytesRead;
                        }
                        // Checked again after the blocking reads so that a frame completed after
                        // stopRecording is not emitted.
                        if (recordingInProgress.get()) {
                            // Passes frameSize, not the byte length. The returned count bounds the
                            // copy, so each emitted packet is a fresh array independent of the
                            // reused encodingBuffer.
                            int encoded = encoder.encode(recordingBuffer, frameSize, encodingBuffer);
                            emitter.onNext(Arrays.copyOfRange(encodingBuffer, 0, encoded));
                        }
                        Thread.sleep(10);
                    } catch (BufferOverflowException e) {
                        Timber.e(e, "Failed to record");
                    } catch (Exception e) {
                        Timber.e(e, "Failed to record");
                        Thread.sleep(10);
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to send packet");
            }

        }
    }
}
