/*
 * Derives a voice server from the repo's latest segment host and device port, opens a UDP node to
 * it, and reports whether that node has a socket. Incoming packets are sorted by their first byte:
 * pong timestamps go to pongs, and voice traffic goes to voicePackets. The connected stream pairs
 * the socket state with pongs and drops to false when pongs stop. The fields connectionDisposable
 * and udpNode hold the current connection. connectToServer replaces them, and send and disconnect
 * act on whatever they hold.
 */
package com.briralio.mobileptt.voice.managers

import android.util.Log
import com.briralio.mobileptt.models.Device
import com.briralio.mobileptt.models.Segment
import com.briralio.mobileptt.voice.audio.ListenerThread
import com.briralio.mobileptt.voice.firestore.FirestoreRepo
import com.briralio.mobileptt.voice.udp.Packet
import com.briralio.mobileptt.voice.udp.RxUdpNode2
import com.briralio.pttclient.voice.util.Nullable
import com.briralio.pttclient.voice.util.asNullable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.concurrent.TimeUnit
import timber.log.Timber

private const val TAG = "ConnectionManager"

class ConnectionManager(private val repo: FirestoreRepo) {

    /**
     * Observable to emit incoming packet traffic from the voice server(s).
     */
    var voicePackets: PublishSubject<Packet> = PublishSubject.create()

    /**
     * Observable to detect pongs from the voice server(s)
     */
    var pongs: PublishSubject<Long> = PublishSubject.create()

    /**
     * Observable to emit if the UDP socket is open.
     */
    var socketOpen: Flowable<Boolean>

    /**
     * Observable to emit whether the connection to the voice server is alive.
     */
    var connected: Flowable<Boolean>

    /**
     * Holds the subscriptions of the current node only. It is disposed and recreated on every
     * connectToServer call.
     */
    private var connectionDisposable: CompositeDisposable? = null
    /**
     * Null until the first valid server arrives, so send does nothing before then.
     */
    private var udpNode: RxUdpNode2? = null

    init {
        Timber.d("ConnectionManager: init")
        // combineLatest emits nothing until both repo streams have emitted once. After that, a
        // change in either one rebuilds the server value.
        socketOpen = Flowable.combineLatest(
            repo.segmentObservable,
            repo.deviceObservable,
            BiFunction<Nullable<Segment>, Nullable<Device>, Nullable<VoiceServer>>
            { segment, device ->

                when {
                    // Both values must be present. For example, a present segment with an absent
                    // device yields null, and the switchMap below then emits false.
                    segment is Nullable.Present && device is Nullable.Present -> VoiceServer(
                        segment.value.host,
                        device.value.port
                    ).also {
                        Log.i("DEBUG", "ConnectionManager: ${segment.value.host}")
                        Log.i("DEBUG", "ConnectionManager: ${device.value.port}")
                    }
                    else -> null.also {
                        Log.i(TAG, "ConnectionManager: No values")
                    }
                }.asNullable()

            }
        ).distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .switchMap {
                // switchMap drops the previous hasSocket stream when a new server arrives. The
                // replay(1).refCount after it shares one connection among subscribers and hands
                // the last value to late ones.
                when (it) {
                    is Nullable.Present -> {
                        Timber.d(
                            "Got voice server %s, %s",
                            it.value.host,
                            it.value.port
                        )
                        Log.i(
                            "DEBUG",
                            "Got voice server ${it.value.host} - ${it.value.port}"
                        )
                        connectToServer(it.value)
                    }
                    else -> Timber.d("No voice server").run { Flowable.just(false) }
                }
            }.replay(1).refCount()

        val pongFlowable = pongs.toFlowable(BackpressureStrategy.LATEST)

        // Emits false when no further pong arrives within 15 seconds
        val pongTimeout = pongFlowable.switchMap { Flowable.timer(15, TimeUnit.SECONDS).map { false } }

        // The result emits only after socketOpen and at least one pong have emitted. Example: a
        // pong at 0 s with the socket open gives true; no pong by 15 s gives false; the next pong
        // gives true again.
        connected = Flowables.combineLatest(socketOpen, pongFlowable)
            .map { (socketOpen, pong) ->
                "Pong: $pong, socket: $socketOpen".also {
                    Timber.d(it)
                    Log.i("DEBUG", it)
                }
                // The pong timestamp is only logged, and the socket state is what passes on.
                socketOpen
            }
            .mergeWith(pongTimeout)
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .replay(1)
            .refCount()

    }

    /**
     * The old subscriptions and node are torn down before validation, so an invalid server leaves
     * nothing open. A null host or a port of 0 or less, such as the default 0, returns false, and
     * so does any exception.
     */
    private fun connectToServer(voiceServer: VoiceServer): Flowable<Boolean> {
        try {
            connectionDisposable?.dispose()
            connectionDisposable = CompositeDisposable()
            udpNode?.close()
            if (voiceServer.host == null || voiceServer.port <= 0) {
                return Flowable.just(false)
            }
            Timber.w("Connecting to: %s:%s", voiceServer.host, voiceServer.port)
            Log.i("DEBUG", "Connecting to ${voiceServer.host} - ${voiceServer.port}")
            // The null check above rules out a null host here.
            val node = RxUdpNode2(voiceServer.host!!, voiceServer.port)
            udpNode = node
            connectionDisposable?.add(
                node.packets
                    .onBackpressureBuffer(5_000)
                    .retry()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ handlePackets(it) }, { Timber.e(it) })
            )
            // A single 0 byte is sent every 5 s, starting 5 s after subscription, so about three
            // pings fall inside the 15 s pong timeout.
            connectionDisposable?.add(
                Observable.interval(5, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .map {
                        node.justSend(byteArrayOf(0))
                    }
                    .retry()
                    .observeOn(Schedulers.io())
                    .doOnSubscribe { Timber.e("Ping sub") }
                    .subscribe({
                        Timber.d("Ping sent to " + voiceServer.host)
                        Log.i("DEBUG", "Ping sent to " + voiceServer.host)
                    }, {
                        Timber.e(it, "Ping failed")
                        Log.i("DEBUG", "Ping failed")
                    })
            )
            // This subscription only logs socket-open events.
            connectionDisposable?.add(
                node.socketOpened
                    .observeOn(Schedulers.io())
                    .subscribe({
                        Timber.d("Ping sent to " + voiceServer.host)
                        Log.i("DEBUG", "Ping 2 sent to " + voiceServer.host)
                    }, {
                        Timber.e(it, "Ping failed")
                        Log.i("DEBUG", "Ping 2 failed")
                    })

            )
            // The switchMap in init forwards this stream as socketOpen.
            return node.hasSocket
        } catch (e: Exception) {
            Log.i("DEBUG", "Failed to connect")
            Timber.e(e, "connectToServer")
        }

        return Flowable.just(false)
    }

    /**
     * Packets whose first byte is 0 become pong times. First bytes 2 and 3 and ListenerThread.STOP
     * are forwarded, and all others, including null data, are dropped.
     */
    private fun handlePackets(packet: Packet) {

        val firstByte = packet.data?.get(0)?.toInt()

        Log.i("DEBUG", "packetId: $firstByte")

        when (firstByte) {
            0 -> {
                // Epoch milliseconds of arrival.
                pongs.onNext(Date().time)
            }
            2 -> {
                voicePackets.onNext(packet)
            }
            3 -> {
                voicePackets.onNext(packet)
            }
            ListenerThread.STOP -> {
                Timber.d("Stop Packet: %s", packet.data!!.size)
                voicePackets.onNext(packet)
            }
            else -> {
            }
        }
    }

    /**
     * The init chain stays subscribed, so a new server value from repo runs connectToServer again.
     */
    fun disconnect() {
        connectionDisposable?.dispose()
        udpNode?.close()
    }

    fun send(packet: ByteArray) {
        udpNode?.justSend(packet)
    }

    /**
     * Equality by host and port lets distinctUntilChanged skip reconnecting to an unchanged
     * server.
     */
    data class VoiceServer(internal var host: String?, internal var port: Int = 0)

}
