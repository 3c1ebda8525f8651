// Stand-in for flutter_reactive_ble's scanned-device record.
package w0

class ScanDeviceInfo(val deviceId: String)
