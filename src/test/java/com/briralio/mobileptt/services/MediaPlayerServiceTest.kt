/*
 * Checks MediaPlayerService.playMp3 under Robolectric. The bytes must be written to a file whose
 * name starts with voicemsg in the activity's cache directory, and mp3FinishedPlayingSubject must
 * turn true only when playback runs to its end.
 */
package com.briralio.mobileptt.services

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MediaPlayerServiceTest {
    @Test
    fun playMp3PlaysFromTheCacheDirAndReportsCompletionUnlessStopped() {
        // Every source lasts 100 ms, so idling for 200 ms is enough for it to finish.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val service = MediaPlayerService()
        val mp3 = byteArrayOf(0x49, 0x44, 0x33, 4, 0)

        service.playMp3(mp3, activity)
        assertArrayEquals(mp3, activity.cacheDir.listFiles()!!.single { it.name.startsWith("voicemsg") }.readBytes())
        service.stopPlaying()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Stopping before the end leaves the subject false even after the time for completion has
        // passed.
        assertFalse(service.mp3FinishedPlayingSubject.value!!)

        service.playMp3(mp3, activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The second play runs to its end, so the subject turns true.
        assertTrue(service.mp3FinishedPlayingSubject.value!!)
    }
}
