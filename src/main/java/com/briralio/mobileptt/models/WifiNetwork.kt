/*
 * Stores an ssid and psk pair, both mutable after construction.
 */
package com.briralio.mobileptt.models

class WifiNetwork(ssid: String, psk: String) {
  var ssid: String = ""
  var psk: String = ""

  init {
    this.ssid = ssid;
    this.psk = psk;
  }
}
