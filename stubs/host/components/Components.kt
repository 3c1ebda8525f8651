// Stand-ins for the BLE library's radio component and its provider.
package components

typealias ComponentProvider = inject.InstanceSource

class RadioComponent
