package com.briralio.mobileptt

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test: launches MainActivity under Robolectric, the host, then plays the Dart
 * side. It calls startListening with -Dhost and -Dport, keeps the main looper running for
 * -Dseconds while the app logs, then calls stopListening. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = println("Dart side: answered $result")
            override fun notImplemented() = println("Dart side: not implemented")
        }
        val arguments = mapOf("host" to System.getProperty("host"), "port" to Integer.getInteger("port"))

        println("Dart side: startListening $arguments")
        messenger.invokeMethod("com.mobile.briralio/voice", "startListening", arguments, result)
        repeat(Integer.getInteger("seconds", 12) * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        println("Dart side: stopListening")
        messenger.invokeMethod("com.mobile.briralio/voice", "stopListening", null, result)
    }
}
