// Stand-in for the BLE library's scan emulator (filtering done in software on older platforms).
package emulation

class ScanEmulator
