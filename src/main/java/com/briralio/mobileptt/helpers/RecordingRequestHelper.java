/*
 * Fetches recordings with an asynchronous GET to apiUrl plus "/" plus path, sending apiKey as the
 * Authorization header. The response must be a JSON object whose recordings array holds base64
 * strings. Each string is turned into an Ogg audio data URI, and the resulting array is passed to
 * the callback. Every failure handled here passes null instead, so callers tell a failure from an
 * empty list by null versus zero length.
 */
package com.briralio.mobileptt.helpers;

import com.briralio.mobileptt.interfaces.IRecordingFetcher;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingRequestHelper implements IRecordingFetcher {

    private final String apiUrl;
    private final String apiKey;
    private final OkHttpClient client;

    public RecordingRequestHelper(String apiUrl, String apiKey) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.client = new OkHttpClient();
    }

    @Override
    public void getRecordings(String path, final RecordingsCallback callback){
        Request request = new Request.Builder()
                .get()
                .url(apiUrl + "/" + path)
                .addHeader("Authorization", apiKey)
                .addHeader("Content-Type", "application/json")
                .build();

        // enqueue returns at once. The callback methods run later on an OkHttp worker thread, not
        // on the thread that called getRecordings.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.recordingsReceived(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBody = null ;
                // The body is read before the status is checked, and a read error ends the call
                // with null.
                try { responseBody = response.body().string(); } catch ( IOException e) { callback.recordingsReceived(null); return; }
                if (!response.isSuccessful() || StringHelper.isNullOrEmpty(responseBody)) {
                    callback.recordingsReceived(null);
                } else {
                    try {
                        JSONObject json = new JSONObject(responseBody);

                        JSONArray recordingsJSON = json.getJSONArray("recordings");
                        String [] recordings = new String[recordingsJSON.length()];
                        for (int i = 0; i < recordingsJSON.length(); i++) {
                            // For example, an entry "T2dn" becomes "data:audio/ogg;base64,T2dn".
                            recordings[i] = "data:audio/ogg;base64," + recordingsJSON.getString(i);
                        }

                        callback.recordingsReceived(recordings);
                    } catch (JSONException e) {
                        callback.recordingsReceived(null);
                    }
                }
            }
        });
    }
}
