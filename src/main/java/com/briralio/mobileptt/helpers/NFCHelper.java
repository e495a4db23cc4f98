/*
 * Turns NFC tag discovery intents into a broadcast, limited to this app's package, that carries
 * the tag ID as uppercase hex under the extra nfcId. setupForegroundDispatch routes tags to the
 * given activity while it is in front, and stopForegroundDispatch ends that routing.
 */
package com.briralio.mobileptt.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

public class NFCHelper {

    private static final String TAG = "NFCHelper";
    private static final String NFC_ACTION = "com.briralio.NFC";

    private Context context;
    private NfcAdapter nfcAdapter;

    public NFCHelper(Context context, NfcAdapter nfcAdapter) {
        this.context = context;
        this.nfcAdapter = nfcAdapter;
    }

    public void handleNFCIntent(Intent intent) {
        if(intent != null){
            String action = intent.getAction();
            // All three discovery actions are handled the same way, and any other intent is
            // ignored.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

                byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                String nfcId = byteArrayToHexString(tagId);
                Log.d(TAG, "Broadcasting: " + nfcId);

                Intent nfcBroadcastIntent = new Intent(NFC_ACTION);
                // Setting the package keeps the broadcast inside this app.
                nfcBroadcastIntent.setPackage(context.getPackageName());
                nfcBroadcastIntent.putExtra("nfcId", nfcId);
                context.sendBroadcast(nfcBroadcastIntent);

            }
        }
    }

    public void setupForegroundDispatch(Activity activity) {
        Log.v(TAG, "setupForegroundDispatch");
        // SINGLE_TOP makes a tag deliver a new intent to the running activity instead of starting
        // another copy of it.
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity,0, intent, 0);
        // Null filters and tech lists send every tag to this activity as ACTION_TAG_DISCOVERED.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public void stopForegroundDispatch(Activity activity) {
        Log.v(TAG, "stopForegroundDispatch");
        try {
            // A fresh default adapter is looked up here instead of using the stored one. On a
            // device without NFC it is null, and the resulting exception, like any other, is only
            // logged.
            NfcAdapter newAdapter = NfcAdapter.getDefaultAdapter(activity);
            Log.v(TAG, "stopForegroundDispatch after create new adapter");
            newAdapter.disableForegroundDispatch(activity);
            Log.v(TAG, "stopForegroundDispatch after disable");
        } catch (Exception e) {
            Log.e(TAG, "Failed to stopForegroundDispatch", e);
        }
    }

    private String byteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String [] hex = { "0", "1", "2", "3", "4", "5", "6", "7",
                "8", "9", "A", "B", "C", "D", "E", "F" };
        String out = "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }
}
