package com.briralio.pttclient.voice.util

/**
 * Lets an optional value pass through RxJava streams, which reject null.
 */
sealed class Nullable<out T> {

    class Present<out T>(val value: T) : Nullable<T>()
    object Absent : Nullable<Nothing>()


}
