package com.briralio.mobileptt.services

import android.app.Activity
import android.media.MediaPlayer

import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class MediaPlayerService {

    private val mediaPlayer = MediaPlayer()

    var mp3FinishedPlayingSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    fun playMp3(mp3SoundByteArray: ByteArray, activity: Activity) {
        //create temporary file in cache dir to read from
        //since MediaPlayer cannot read from a byte array
        try {
            val tempMp3: File = File.createTempFile("voicemsg", "mp3", activity.cacheDir)
            // The file is removed only at VM exit, so each call leaves another file in the cache
            // dir while the process runs.
            tempMp3.deleteOnExit()
            FileOutputStream(tempMp3).use { it.write(mp3SoundByteArray) }

            // reset returns the player to its idle state, so setDataSource is accepted even after
            // an earlier playback on the same player.
            mediaPlayer.reset()

            // The player keeps its own copy of the descriptor, so the stream can close.
            FileInputStream(tempMp3).use { mediaPlayer.setDataSource(it.fd) }
            mediaPlayer.prepare()
            mediaPlayer.start()

            // The listener is set after start. Each completed playback emits true, and nothing
            // here ever sets the subject back to false.
            mediaPlayer.setOnCompletionListener {
                mp3FinishedPlayingSubject.onNext(true)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    fun stopPlaying() {
        mediaPlayer.stop()
    }
}
