/*
 * Wraps a Kotlin function as an RxJava Consumer, ignoring its return value.
 */
package com.briralio.mobileptt

import io.reactivex.functions.Consumer

internal class ConsumerAdapter<T>(function: (T) -> Any) : Consumer<T> {
  private val function: (T) -> Any;

  init {
    this.function = function
  }

  override fun accept(t: T) {
    function(t)
  }
}
