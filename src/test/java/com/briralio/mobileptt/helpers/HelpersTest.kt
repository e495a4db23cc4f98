/*
 * Pins down the byte, string and Nullable helpers with plain JUnit and no Robolectric. The Rx
 * operators on Nullable are checked by collecting their output into blocking lists.
 */
package com.briralio.mobileptt.helpers

import com.briralio.pttclient.voice.util.Nullable
import com.briralio.pttclient.voice.util.asNullable
import com.briralio.pttclient.voice.util.filterNotNull
import com.briralio.pttclient.voice.util.flatMap
import com.briralio.pttclient.voice.util.map
import com.briralio.pttclient.voice.util.mapToObservable
import com.briralio.pttclient.voice.util.switchMapNullable
import io.reactivex.Flowable
import io.reactivex.Observable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {
    @Test
    fun byteHelper() {
        assertArrayEquals(byteArrayOf(0, 1, 2), ByteHelper.prependByte(byteArrayOf(1, 2), byteArrayOf(0)))
        assertArrayEquals(byteArrayOf(1, 2, 3), ByteHelper.concatByteArrays(byteArrayOf(1), byteArrayOf(), byteArrayOf(2, 3)))
        // shortToBytes is big-endian: 0x1388 gives 0x13 and then 0x88.
        assertArrayEquals(byteArrayOf(0x13, 0x88.toByte()), ByteHelper.shortToBytes(0x1388))
        val ffff = byteArrayOf(-1, -1, 7)
        // Only the first two bytes are read, as unsigned: FF FF gives 65535, and the trailing 7
        // has no effect.
        assertEquals(65535, ByteHelper.bytesToInt(ffff))
        // The same two bytes read as a signed short give -1.
        assertEquals((-1).toShort(), ByteHelper.bytesToShort(ffff))
        assertEquals("0AFF", ByteHelper.bytesToHex(byteArrayOf(0x0A, -1)))
    }

    @Test
    fun stringHelper() {
        assertEquals("[ 0x0A 0xFF ]", StringHelper.print(byteArrayOf(0x0A, -1)))
        assertTrue(StringHelper.isNullOrEmpty(null) && StringHelper.isNullOrEmpty(""))
    }

    /**
     * Unwraps a Present and gives null for Absent, so the assertions can compare plain values.
     */
    private fun <T> Nullable<T>.orNull(): T? = (this as? Nullable.Present)?.value

    @Test
    fun nullableHelpers() {
        assertEquals(Nullable.Absent, (null as String?).asNullable())
        assertEquals("a", "a".asNullable().orNull())

        val items = listOf(Nullable.Present("a"), Nullable.Absent, Nullable.Present("b"))
        // filterNotNull does the same on Observable and on Flowable: it drops Absent and unwraps
        // each Present.
        assertEquals(listOf("a", "b"), Observable.fromIterable<Nullable<String>>(items).filterNotNull().toList().blockingGet())
        assertEquals(listOf("a", "b"), Flowable.fromIterable<Nullable<String>>(items).filterNotNull().toList().blockingGet())

        val switched = Flowable.fromIterable<Nullable<String>>(items)
            .switchMapNullable { Flowable.just(it.length) }.toList().blockingGet()
        // Each Present is mapped through the function and Absent passes through as Absent: "a" and
        // "b" both give length 1, and the middle item stays null.
        assertEquals(listOf(1, null, 1), switched.map { it.orNull() })

        assertEquals(2, "ab".asNullable().map { it.length }.orNull())
        // map on Absent never calls its function, since error() would throw if it were called.
        assertEquals(Nullable.Absent, Nullable.Absent.map { error("not called") })
        assertEquals(Nullable.Absent, "ab".asNullable().flatMap { Nullable.Absent })
        assertEquals(listOf(2), "ab".asNullable().mapToObservable({ Observable.just(it.length) }, 0).toList().blockingGet())
        // With Absent, mapToObservable emits its second argument, here 0, and the function is not
        // used.
        assertEquals(listOf(0), (null as String?).asNullable().mapToObservable({ Observable.just(it.length) }, 0).toList().blockingGet())
    }
}
