/*
 * Fetches recordings for a key and hands back the string array through a nested callback,
 * asynchronously.
 */
package com.briralio.mobileptt.interfaces;

public interface IRecordingFetcher {
    void getRecordings(String key, RecordingsCallback callback);

    public interface RecordingsCallback {
        void recordingsReceived(String[] recordings);
    }
}
