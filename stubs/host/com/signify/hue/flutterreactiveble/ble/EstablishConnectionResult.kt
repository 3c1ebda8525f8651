// Stand-in for flutter_reactive_ble's connection outcome: established when error is null.
package com.signify.hue.flutterreactiveble.ble

class EstablishConnectionResult(val deviceId: String, val error: String?)
