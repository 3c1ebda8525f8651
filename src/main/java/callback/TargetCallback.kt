package callback

/** The OTA listener role of BridgeHandler (plugin, dispatcher). */
typealias TargetCallback = embedding.BridgeHandler
