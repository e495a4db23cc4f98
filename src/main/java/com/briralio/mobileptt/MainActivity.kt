/*
 * Hosts the Flutter UI and answers two method channels: one starts and stops voice listening, the
 * other moves the app to the background. NFC foreground dispatch runs only between onResume and
 * onPause, and only on devices that have an NFC adapter. The locator is created on the first
 * "startListening" and kept afterwards. "stopListening" stops and disconnects but does not drop
 * it, so a later start reuses the same instance.
 */
package com.briralio.mobileptt

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.annotation.NonNull
import com.briralio.mobileptt.helpers.NFCHelper
import com.briralio.mobileptt.models.Device
import com.briralio.mobileptt.models.Segment
import com.briralio.pttclient.voice.util.asNullable
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import unnamed.Locator

private const val ANDROID_APP_RETAIN = "com.mobile.briralio/android_app_retain"

private const val CHANNEL = "com.mobile.briralio/voice"

class MainActivity : FlutterActivity() {
    internal var locator: Locator? = null
    private var nfcHelper: NFCHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getDefaultAdapter returns null without NFC hardware; nfcHelper then stays null and every
        // NFC hook below does nothing.
        NfcAdapter.getDefaultAdapter(this)?.let { nfcHelper = NFCHelper(this, it) }
    }

    override fun onResume() {
        super.onResume()
        nfcHelper?.setupForegroundDispatch(this)
    }

    override fun onPause() {
        super.onPause()
        nfcHelper?.stopForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        nfcHelper?.handleNFCIntent(intent)
    }

    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler {
                call, result ->
            if (call.method == "startListening") {
                // A reused locator gets pttManager.start() here, while a newly built one is only
                // stored and is not started by this line.
                val locator = this.locator?.apply { pttManager.start() } ?: Locator(this).also { this.locator = it }
                // Polls every 10 ms on the io scheduler, and firstElement ends the poll after the
                // first tick where both subjects have observers.
                val repo = locator.firestoreRepo
                // ConnectionManager subscribes to the repo's subjects on another thread, and they
                // replay nothing: the values go out once both have a listener.
                Observable.interval(10, TimeUnit.MILLISECONDS, Schedulers.io())
                    .filter { repo.segmentSubject.hasObservers() && repo.deviceSubject.hasObservers() }
                    .firstElement()
                    .subscribe {
                        repo.segmentSubject.onNext(Segment(call.argument<String>("host")).asNullable())
                        // "port" must be supplied by the Dart side, since the non-null assertion
                        // throws when it is absent.
                        repo.deviceSubject.onNext(Device("", "", call.argument<Int>("port")!!).asNullable())
                    }
                // Replies at once, before the poll has pushed host and port, so the Dart call does
                // not wait for them.
                result.success(null)
            } else if (call.method == "stopListening") {
                // Safe calls make both steps no-ops if startListening never ran; listening stops
                // before the connection is dropped.
                locator?.pttManager?.stop()
                locator?.connectionManager?.disconnect()
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ANDROID_APP_RETAIN)
            .setMethodCallHandler { call, result ->
                if (call.method == "sendToBackground") {
                    // Passing true moves the whole task back even when this activity is not its
                    // root, and the activity is not finished.
                    moveTaskToBack(true)
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
    }
}
