/*
 * Pairs a port with an array of channels.
 */
package com.briralio.mobileptt.models

data class TalkingUser(var port: Int, var channels: Array<Int?>) {
  /**
   * Arrays are compared by contents rather than reference, so equal ports and equal channel
   * elements give equal users with matching hashes.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as TalkingUser

    if (port != other.port) return false
    if (!channels.contentEquals(other.channels)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = port
    result = 31 * result + channels.contentHashCode()
    return result
  }
}
