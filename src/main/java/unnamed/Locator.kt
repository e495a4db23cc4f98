/*
 * Creates the voice components by hand and starts push-to-talk as soon as the locator is built.
 */
package unnamed

import android.content.Context
import android.util.Log

import com.briralio.mobileptt.voice.PttManager
import com.briralio.mobileptt.voice.audio.Recorder
import com.briralio.mobileptt.voice.firestore.FirestoreRepo
import com.briralio.mobileptt.voice.managers.ConnectionManager

class Locator {

    var firestoreRepo: FirestoreRepo
    var recorder: Recorder
    var connectionManager: ConnectionManager
    var pttManager: PttManager




    /**
     * Creation order follows the dependencies: the connection manager needs the repository, and
     * the PTT manager needs both the connection manager and the recorder, so start runs last,
     * after every field is assigned.
     */
    constructor(context: Context) {
        firestoreRepo = FirestoreRepo()

        recorder = Recorder()
        connectionManager = ConnectionManager(firestoreRepo)
        pttManager = PttManager(connectionManager, recorder)

        Log.i("DEBUG", "Start PTT MANAGER")
        pttManager.start()

    }


}
