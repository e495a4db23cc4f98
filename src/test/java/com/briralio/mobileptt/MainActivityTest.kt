/*
 * Drives MainActivity under Robolectric the way the Dart side would, through its method channels
 * and through intents. One test connects to a LoopbackServer with startListening, stops, and
 * connects again. Another delivers an NFC tag intent and reads the broadcast that follows. A third
 * asks the activity to go to the background. The single Answers instance collects every channel
 * reply made in a test, so its list shows how many calls were answered and with what.
 */
package com.briralio.mobileptt

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(org.robolectric.RobolectricTestRunner::class)
class MainActivityTest {

    private val result = Answers()

    /** Starts listening and waits for PttManager to report connected. */
    private fun startAndAwaitConnected(activity: MainActivity, port: Int) {
        // skip(1) drops the value the subject already holds, so a value left over from an earlier
        // connection can't end the wait; only a true emitted after this startListening counts.
        // While locator is still null there is nothing to skip, and the subject is read after the
        // call instead.
        val connected = activity.locator?.pttManager?.connectedSubject?.skip(1)
        activity.startListening(port, result)
        (connected ?: activity.locator!!.pttManager.connectedSubject)
            .filter { it }.timeout(12, TimeUnit.SECONDS).blockingFirst()
    }

    @Test
    fun startListeningConnectsAndStopListeningEndsThePings() {
        LoopbackServer().use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            startAndAwaitConnected(activity, server.port)

            activity.invoke(VOICE, "stopListening", null, result)
            server.pings.clear()
            // clear() first throws away pings sent before the stop, so any ping seen in the next
            // six seconds must have been sent after stopListening.
            assertNull(server.pings.poll(6, TimeUnit.SECONDS))

            startAndAwaitConnected(activity, server.port)
            // There were three calls, start, stop and start again, and each was answered with
            // success(null).
            assertEquals(listOf(null, null, null), result.list)
        }
    }

    @Test
    fun aTagDeliveredToTheRunningActivityIsBroadcastAsHex() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val adapter = NfcAdapter.getDefaultAdapter(controller.get())
        // Setup alone must register the activity with the adapter for tag dispatch, which needs
        // the NFC feature set beforehand.
        assertEquals(controller.get(), shadowOf(adapter).enabledActivity)

        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x0A, 0xFF.toByte())))

        // The tag id bytes 0x0A, 0xFF arrive as upper-case hex "0AFF" in nfcId, and the broadcast
        // is limited to the app's own package.
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == "com.briralio.NFC" }
        assertEquals("0AFF", broadcast.getStringExtra("nfcId"))
        assertEquals(app.packageName, broadcast.`package`)
        assertEquals("com.briralio.mobileptt", app.packageName)
    }

    @Test
    fun sendToBackgroundMovesTheTaskBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.invoke("com.mobile.briralio/android_app_retain", "sendToBackground")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
