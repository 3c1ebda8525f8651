// Stand-in for flutter_reactive_ble's scanned-device record.
package com.signify.hue.flutterreactiveble.ble

class ScanDeviceInfo(val deviceId: String)
