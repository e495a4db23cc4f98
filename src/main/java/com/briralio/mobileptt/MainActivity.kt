package com.briralio.mobileptt

import androidx.annotation.NonNull
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

private const val ANDROID_APP_RETAIN = "com.mobile.briralio/android_app_retain"

private const val CHANNEL = "com.mobile.briralio/voice"

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler {
                call, result ->
            if (call.method == "startListening") {
            } else if (call.method == "stopListening") {
            }
        }

        // Each channel name gets its own handler on the same messenger, so this one is independent
        // of the voice channel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ANDROID_APP_RETAIN)
            .setMethodCallHandler { call, result ->
                if (call.method == "sendToBackground") {
                    // Passing true moves the whole task to the background without finishing the
                    // activity, even when this activity is not the task root.
                    moveTaskToBack(true)
                }
            }
    }
}
