/*
 * Keeps a UDP socket connected to one host and port and turns incoming datagrams into a shared
 * stream of packets. A push on reconnectSubject, throttled to one per five seconds, switches to a
 * fresh connect(). That call emits false, replaces the socket, emits true, and on failure retries
 * every two seconds until close() sets closing. Each true from socketOpened starts listens() on a
 * new thread, which blocks on receive and emits a copy of each datagram. send and justSend write
 * to the current socket and push reconnectSubject when a write fails. The socket and destination
 * fields are state shared by all of these methods and written only by connect.
 */
package com.briralio.mobileptt.voice.udp

import android.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.schedulers.Schedulers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import timber.log.Timber

class RxUdpNode2(private val host: String, private val port: Int) {
    private var socket: DatagramSocket? = null
    private var destination: InetSocketAddress? = null

    /**
     * Set only by close(); once true, socket errors end the retry and listen loops instead of
     * triggering a reconnect.
     */
    internal var closing = false

    /**
     * One receive buffer reused for every datagram; a datagram longer than 2048 bytes is truncated
     * to fit it.
     */
    private val buf = ByteArray(2048)

    /**
     * Starts out holding Unit, so the first subscriber to socketOpened connects at once; each
     * later onNext requests a reconnect.
     */
    lateinit var reconnectSubject: BehaviorSubject<Unit>
    var socketOpened: Observable<Boolean>
    lateinit var packets: Flowable<Packet>
    /**
     * Passes on only changes between open and closed, and keeps the latest state when an observer
     * falls behind.
     */
    val hasSocket: Flowable<Boolean>
        get() = socketOpened.distinctUntilChanged()
            .toFlowable(BackpressureStrategy.LATEST)

    init {
        reconnectSubject = BehaviorSubject.createDefault<Unit>(Unit)
        // throttleFirst drops reconnect requests that arrive within five seconds of the last
        // accepted one, and switchMap disposes the previous connect attempt when a new one starts.
        socketOpened = reconnectSubject
            .throttleFirst(5, TimeUnit.SECONDS)
            .switchMap {
                connect()
                    .retryWhen { errors ->
                        Timber.e("retryWhen")
                        // Each error becomes a retry signal two seconds later, except after
                        // closing is set, when the error passes through and ends the stream.
                        errors.flatMap { throwable ->
                            if (closing) {
                                Timber.e("Socket Closing")
                                Observable.error<Throwable>(throwable)
                            } else {
                                Timber.e("retryWhen: %s", throwable.message)
                                Observable.just(throwable).delay(2, TimeUnit.SECONDS)
                            }
                        }
                    }

            }
            .doOnError { throwable -> Timber.e(throwable) }
            .subscribeOn(Schedulers.io())
            // Replays the latest state, so a listener that subscribes after the connect still
            // sees the socket open.
            .replay(1).refCount()

        // False states are filtered out, so switchMap moves to a new listens() only when the next
        // true arrives; DROP discards packets when downstream cannot keep up, and share lets
        // several subscribers use one receive loop.
        packets = socketOpened
            .doOnNext { Timber.e("socketOpened: $it") }
            .filter { it }
            .observeOn(Schedulers.newThread())
            .switchMap { t -> listens() }
            .observeOn(Schedulers.io())
            .toFlowable(BackpressureStrategy.DROP)
            .share()
    }


    /**
     * Nothing is written until the Completable is subscribed, and with no socket it completes
     * without sending; a failed write closes the socket and requests a reconnect, and the error is
     * logged rather than passed to the subscriber.
     */
    fun send(data: ByteArray): Completable {

        return Completable.fromAction {
            socket?.let {
                try {
                    it.send(DatagramPacket(data, data.size, destination))
                } catch (e: Exception) {
                    it.close()
                    reconnectSubject.onNext(Unit)
                    Timber.e(e, "Error sending packet!!")
                }
            }
        }

    }

    /**
     * Sends at once on the caller's thread; with no socket it only requests a reconnect, and a
     * failed write requests one without closing the socket.
     */
    fun justSend(data: ByteArray) {
        Log.i("DEBUG", "SENDING PACKET")
        if (socket != null) {
            try {
                socket?.send(
                    DatagramPacket(
                        data,
                        data.size,
                        destination
                    )

                )
                Log.i("DEBUG", "DATA DESTINATION: $destination")
            } catch (e: Exception) {
                Timber.e(e, "Error sending packet!!")
                Log.i("DEBUG", "ERROR SENDING PACKET")
                reconnectSubject.onNext(Unit)
            }
        } else {
            reconnectSubject.onNext(Unit)
        }
    }

    fun close() {
        Timber.w("close")
        // With the flag set, the socket errors that the close causes stop retrying and listening
        // instead of reconnecting.
        closing = true
        socket?.close()
    }

    private fun listens(): Observable<Packet> {
        Timber.d("Listens")
        // The outer loop keeps receiving across socket timeouts; any other exception ends it and
        // requests a reconnect, unless it is a SocketException while closing.
        return Observable.create { emitter ->
            while (true) {
                try {

                    while (socket != null) {
                        val d = DatagramPacket(buf, buf.size)
                        socket?.receive(d)
                        // Copies only the received length out of the shared buffer, because the
                        // next receive overwrites buf.
                        val p = Packet(data = Arrays.copyOfRange(d.data, 0, d.length), from = d.socketAddress)
                        Timber.v("Got packet: %s", d.length)
                        emitter.onNext(p)
                    }
                    // Reached when connect() has cleared the socket, so this case follows the same
                    // reconnect-or-stop rule as a real socket error.
                    throw SocketException("Socket closed")
                } catch (e: Exception) {
                    if (e !is SocketTimeoutException) {

                        if (e is SocketException && closing) {
                            Timber.w("Socket closing!")

                        } else {
                            Timber.e(e, "Error in listener")
                            reconnectSubject.onNext(Unit)
                        }
                        break
                    }
                }

            }
        }
    }

    /**
     * Emits false before dropping the old socket, so socketOpened reports closed first, and emits
     * true only after the new socket is stored; an unresolved host leaves sa.address null and
     * becomes a SocketException, which goes to onError like any other failure and lets retryWhen
     * in init decide on a retry.
     */
    internal fun connect(): Observable<Boolean> {

        Timber.w("connect")
        return Observable.create { emitter ->
            try {
                emitter.onNext(false)
                socket?.close()
                socket = null
                val sa = InetSocketAddress(host, port)
                if (sa.address == null) {
                    Timber.w("connectToSocket: Address null")
                    throw SocketException("connectToSocket: Address null")
                }
                val newSocket = DatagramSocket()
                newSocket.reuseAddress = true
                newSocket.broadcast = true
                // Connecting a DatagramSocket sends nothing; it fixes the peer, and afterwards the
                // socket receives datagrams only from that address.
                newSocket.connect(sa)
                socket = newSocket
                destination = sa
                Timber.d("connected: ${socket?.isConnected}")
                emitter.onNext(true)

            } catch (e: Throwable) {

                Timber.e(e, "Error in connect")
                emitter.onError(e)
            }
        }
    }
}
