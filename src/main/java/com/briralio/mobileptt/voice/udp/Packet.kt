/*
 * Holds one received UDP datagram's payload bytes and the address it came from.
 */
package com.briralio.mobileptt.voice.udp

import java.net.SocketAddress

class Packet {

    var data: ByteArray? = null
    var from: SocketAddress? = null

    constructor()

    constructor(data: ByteArray, from: SocketAddress) {
        this.data = data
        this.from = from
    }
}
