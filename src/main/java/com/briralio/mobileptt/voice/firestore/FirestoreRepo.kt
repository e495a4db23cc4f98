/*
 * Exposes device and segment updates as two streams: each value pushed into a subject reaches
 * subscribers of the matching Flowable. A slow subscriber sees only the newest value.
 */
package com.briralio.mobileptt.voice.firestore

import com.briralio.mobileptt.models.Device
import com.briralio.mobileptt.models.Segment
import com.briralio.pttclient.voice.util.Nullable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

class FirestoreRepo {

    var deviceSubject: PublishSubject<Nullable<Device>> = PublishSubject.create()
    var segmentSubject: PublishSubject<Nullable<Segment>> = PublishSubject.create()

    /**
     * These Flowables wrap the subject instances present at construction, so assigning a new
     * subject to either var later leaves them reading the old one.
     */
    val deviceObservable: Flowable<Nullable<Device>> = deviceSubject.toFlowable(BackpressureStrategy.LATEST)
    val segmentObservable: Flowable<Nullable<Segment>> = segmentSubject.toFlowable(BackpressureStrategy.LATEST)

}
