/*
 * Fallback IDevice returned by Device.chooseDevice, printed as a fixed label.
 */
package com.briralio.mobileptt.models

class DefaultDevice : IDevice {
  override fun toString(): String {
    return "DefaultDevice"
  }
}
