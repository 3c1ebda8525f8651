// Stand-ins for the BLE library's scan types that the scanner providers build.
package scan

import inject.InstanceSource

typealias ScannerProvider = InstanceSource
typealias MatcherProvider = InstanceSource

interface Scanner

class ScanMatcher

class ScanSettingsAdapter

class ScanSetup(val emulator: emulation.ScanEmulator, val settings: ScanSettingsAdapter, val matcher: ScanMatcher) : Scanner
