/*
 * Holds a device's identity, port, Wi-Fi list and settings. The no-arg constructor creates default
 * Settings and derives type from the build model, while the three-argument one sets imei, name and
 * port but keeps type GENERIC and settings null. Both bind device through chooseDevice.
 */
package com.briralio.mobileptt.models

import java.util.Locale

class Device {
  var imei: String = ""
  var name: String = ""
  var companyName: String? = null
  var companyId: String? = null
  var segmentId: String? = null
  var wifiNetworks: List<WifiNetwork>? = null
  lateinit var device: IDevice

  var type: Int = DeviceType.GENERIC
  var port: Int = 0
  var settings: Settings? = null
  private fun getDeviceTypeFromModel(): Int {
    // Model is uppercased with the default locale before matching, e.g. "italk450" becomes
    // "ITALK450" and maps to ITALK_450; unmatched models give GENERIC.
    val model = android.os.Build.MODEL.uppercase(Locale.getDefault())

    return when (model) {
      "ITALK-200", "ITALK200", "ITALK200220" -> DeviceType.ITALK_200
      "ITALK200NFC" -> DeviceType.ITALK_200_NFC
      "ITALK220-T60-V1" -> DeviceType.ITALK_220
      "ITALK-220", "ITALK220" -> DeviceType.ITALK_220
      "ITALK-400", "ITALK400" -> DeviceType.ITALK_400
      "ITALK450_V2" -> DeviceType.ITALK_450
      "ITALK450" -> DeviceType.ITALK_450
      else -> DeviceType.GENERIC
    }
  }

  /**
   * Returns a DefaultDevice for any deviceType.
   */
  private fun chooseDevice(deviceType: Int): IDevice {
    return DefaultDevice()
  }

  constructor() {
    this.imei = ""
    this.name = ""
    this.type = DeviceType.GENERIC
    if (this.settings == null) {
      this.settings = Settings()
    }

    if (this.type == DeviceType.GENERIC) {
      this.type = this.getDeviceTypeFromModel()
    }
    this.device = chooseDevice(this.type)
  }

  constructor(imei: String, name: String, port: Int) {
    // The empty defaults are overwritten right away by the arguments.
    this.imei = ""
    this.name = ""
    this.type = DeviceType.GENERIC
    this.imei = imei
    this.name = name
    this.port = port

    this.device = this.chooseDevice(this.type)
  }
}
