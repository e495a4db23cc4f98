/*
 * Wraps optional values in a sealed Present/Absent type so they can pass through RxJava streams,
 * which do not accept null items. asNullable builds the wrapper from a nullable reference, and map
 * and flatMap transform it without unwrapping. filterNotNull strips Absent items from a stream,
 * while switchMapNullable and the ToObservable/ToFlowable helpers turn a wrapper into a stream,
 * emitting a single fallback item when the value is Absent.
 */
package com.briralio.pttclient.voice.util

import io.reactivex.Flowable
import io.reactivex.Observable

sealed class Nullable<out T> {

    class Present<out T>(val value: T) : Nullable<T>()
    object Absent : Nullable<Nothing>()


}

fun <T> T?.asNullable(): Nullable<T> = if (this == null) Nullable.Absent else Nullable.Present(this)

/**
 * The cast cannot fail because the preceding filter lets only Present items through.
 */
fun <T: Any> Observable<Nullable<T>>.filterNotNull(): Observable<T> {
    return this
        .filter { it is Nullable.Present }
        .map { (it as Nullable.Present).value }
}

fun <T: Any> Flowable<Nullable<T>>.filterNotNull(): Flowable<T> {
    return this
            .filter { it is Nullable.Present }
            .map { (it as Nullable.Present).value }
}

/**
 * A new upstream item cancels the previous inner Flowable; Absent yields one Absent item, and any
 * null the inner Flowable produces becomes Absent.
 */
fun <T, B> Flowable<Nullable<T>>.switchMapNullable(mapper: (T) -> Flowable<B>): Flowable<Nullable<B>> =
        switchMap {
            when (it) {
                is Nullable.Present -> mapper.invoke(it.value).map { it.asNullable() }
                is Nullable.Absent -> Flowable.just(Nullable.Absent)
            }
        }

fun <T, B> Nullable<T>.map(mapper: (T) -> B): Nullable<B> {
    return when (this) {
        is Nullable.Absent -> Nullable.Absent
        is Nullable.Present -> Nullable.Present(mapper.invoke(this.value))
    }
}

fun <T, B> Nullable<T>.flatMap(mapper: (T) -> Nullable<B>): Nullable<B> {
    return when (this) {
        is Nullable.Absent -> Nullable.Absent
        is Nullable.Present -> mapper.invoke(this.value)
    }
}

/**
 * When Absent, the stream emits o once and completes, so the caller always gets at least one item.
 */
fun <T, R> Nullable<T>.mapToObservable(mapper: (T) -> Observable<R>, o: R): Observable<R> {
    return when (this) {
        is Nullable.Absent -> Observable.just(o)
        is Nullable.Present -> mapper.invoke(this.value)
    }
}

fun <T, R> Nullable<T>.flatMapToObservable(mapper: (T) -> Observable<Nullable<R>>): Observable<Nullable<R>> {
    return when (this) {
        is Nullable.Absent -> Observable.just(Nullable.Absent)
        is Nullable.Present -> mapper.invoke(this.value)
    }
}

fun <T, R> Nullable<T>.mapToFlowable(mapper: (T) -> Flowable<R>, o: R): Flowable<R> {
    return when (this) {
        is Nullable.Absent -> Flowable.just(o)
        is Nullable.Present -> mapper.invoke(this.value)
    }
}

fun <T, R> Nullable<T>.flatMapToFlowable(mapper: (T) -> Flowable<Nullable<R>>): Flowable<Nullable<R>> {
    return when (this) {
        is Nullable.Absent -> Flowable.just(Nullable.Absent)
        is Nullable.Present -> mapper.invoke(this.value)
    }
}
