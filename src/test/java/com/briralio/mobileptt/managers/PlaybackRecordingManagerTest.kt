/*
 * Runs PlaybackRecordingManager against a MockWebServer that serves recording lists and against
 * Robolectric's ShadowMediaPlayer. The callbacks are recorded in a list guarded by synchronized,
 * because awaitState reads the list while the callbacks add to it. The first test checks the order
 * of playback and how failures are skipped over. The second checks that a failed fetch leaves the
 * manager free to fetch again.
 */
package com.briralio.mobileptt.managers

import android.os.Looper
import com.briralio.mobileptt.awaitState
import com.briralio.mobileptt.helpers.RecordingRequestHelper
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlaybackRecordingManagerTest {
    private val server = MockWebServer()
    private val events = mutableListOf<String>()
    private val manager = PlaybackRecordingManager(
        RecordingRequestHelper(server.url("/api").toString(), "secret-key"),
        object : PlaybackRecordingManager.Callbacks {
            override fun stopped() { synchronized(events) { events.add("stopped") } }
            override fun playing(recordingIndex: Int) { synchronized(events) { events.add("playing $recordingIndex") } }
        })

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds the data URI the shadow player should be given for a base64 recording string.
     */
    private fun ogg(base64: String) = DataSource.toDataSource("data:audio/ogg;base64,$base64")

    @Test
    fun playsTheFetchedRecordingsFromLastToFirstAndAnErrorOrFailedStartMovesOn() {
        val played = mutableListOf<DataSource>()
        // The provider logs each source that gets prepared and gives each one a 10 ms length; "B"
        // also gets an error at offset 0, so it fails once it is playing.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played.add(source)
            ShadowMediaPlayer.MediaInfo(10, 0).apply { if (source == ogg("B")) scheduleErrorAtOffset(0, 1, 0) }
        }
        // "A" throws IOException when it is set as the data source, so it never reaches the
        // provider; this is why played holds only C and B.
        ShadowMediaPlayer.addException(ogg("A"), IOException())
        server.enqueue(MockResponse().setBody("""{"recordings":["A","B","C"]}"""))

        manager.playRecordings("abc")
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // The fetch is a GET of the base URL plus the id, with the key sent as the Authorization
        // header.
        assertEquals("GET /api/abc HTTP/1.1", request.requestLine)
        assertEquals("secret-key", request.getHeader("Authorization"))

        // The main looper has to be idled so the shadow player moves forward and fires its
        // completion and error callbacks.
        awaitState {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            synchronized(events) { "stopped" in events }
        }
        // Indices count down from 2. C completes, B errors and A fails to start, yet each one
        // still moves on to the next until stopped is called.
        assertEquals(listOf("playing 2", "playing 1", "playing 0", "stopped"), events)
        assertEquals(listOf(ogg("C"), ogg("B")), played)
        assertFalse(manager.isPlaying)
    }

    @Test
    fun aFailedFetchClearsTheFlagSoThatTheNextCallFetchesAgain() {
        // A 500 status, an empty body and a JSON object with no recordings key each end the fetch
        // without playing anything.
        val replies = listOf(MockResponse().setResponseCode(500), MockResponse(), MockResponse().setBody("{}"))
        for (reply in replies) {
            server.enqueue(reply)
            manager.playRecordings("abc")
            server.takeRequest(5, TimeUnit.SECONDS)!!
            // Each call must find the flag cleared by the previous failure; otherwise it would
            // send no request and takeRequest would return null.
            awaitState { !manager.isPlaying }
        }
        assertEquals(replies.size, server.requestCount)
        assertEquals(emptyList<String>(), events)
    }
}
