/*
 * Plays a fetched set of recordings one after another with Android MediaPlayer, from the last
 * array element down to the first. playRecordings asks the fetcher for the set and returns at
 * once. recordingsReceived stores the set and starts the chain, and each completion or player
 * error calls nextRecording to advance. Every write to the shared state happens in a synchronized
 * method. Callbacks reports each index as it starts, and reports a stop once the set runs out or
 * stop() is called.
 */
package com.briralio.mobileptt.managers;

import android.media.MediaPlayer;
import android.util.Log;

import com.briralio.mobileptt.interfaces.IRecordingFetcher;

public class PlaybackRecordingManager implements IRecordingFetcher.RecordingsCallback, MediaPlayer.OnErrorListener {

    private static final String TAG = "PlaybackRecordingMngr";

    private final IRecordingFetcher recordingFetcher;
    private boolean playing;
    private MediaPlayer mediaPlayer = null;
    private String[] recordings;
    private int recordingIndex = -1;
    private Callbacks callbacks;

    public PlaybackRecordingManager(IRecordingFetcher recordingFetcher, Callbacks callbacks) {
        this.recordingFetcher = recordingFetcher;
        this.callbacks = callbacks;
    }
    /**
     * The playing flag blocks a second fetch while a set is pending or playing; only stop() or a
     * null fetch result clears it.
     */
    public synchronized void playRecordings(String record) {
        if (!playing) {
            playing = true;
            recordingFetcher.getRecordings(record, this);
        }
    }

    public synchronized void nextRecording() {
        // A negative index means the set is used up or none was received, so playback ends and
        // callbacks.stopped() fires.
        if (recordingIndex < 0 || recordings == null) {
            Log.v(TAG, "nextRecording: stopping");
            stop();
        } else {
            Log.v(TAG, "nextRecording: Playing recording: " + recordingIndex);
            // The finished or failed player is released here; playBase64 then assigns a new one.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
            callbacks.playing(recordingIndex);
            // Decremented as playback starts, so a player that fails to start moves on, and when
            // index 0 completes the index is -1 and the next call stops.
            playBase64(recordings[recordingIndex--]);
        }
    }

    /**
     * Preparation is asynchronous: the prepared listener starts playback, and completion or
     * onError advances. If building the player throws, it advances too, so only the failing
     * recording is skipped.
     */
    public synchronized void playBase64(String recording) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(recording);
            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Error playing file: ", e);
            nextRecording();
        }
    }


    /**
     * Returns to idle (no player, no set, index -1) so a later playRecordings can start again;
     * callbacks.stopped() fires even if nothing was playing.
     */
    public synchronized void stop() {
        Log.v(TAG, "stop: playing: " + playing);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
        recordings = null;
        recordingIndex = -1;
        callbacks.stopped();
    }

    @Override
    public synchronized void recordingsReceived(String[] recordings) {
        // A null result clears playing without calling callbacks.stopped().
        if (recordings == null) {
            playing = false;
            return;
        }

        Log.v(TAG, "Received recordings: " + recordings.length);
        this.recordings = recordings;
        // An empty array gives -1 here, so nextRecording stops at once; with three recordings,
        // indexes 2, 1 and 0 play in that order.
        recordingIndex = recordings.length - 1;
        nextRecording();
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }
    };
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            nextRecording();
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener, and nextRecording runs once per failure.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "Error playing file: " + what + ", " + extra);
        nextRecording();
        return true;
    }

    /**
     * True from the playRecordings request until stop() or a null result, including while the
     * fetch is still pending.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * playing receives the array index about to start, counting down toward zero.
     */
    public interface Callbacks {
        void stopped();
        void playing(int recordingIndex);
    }
}
