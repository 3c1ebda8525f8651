// Stand-ins for the BLE library's adapter and GATT-callback wrappers.
package wrappers

class AdapterWrapper

class CallbackWrapper
