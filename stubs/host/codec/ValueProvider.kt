// Stand-in for the dependency-injection provider under another name.
package codec

typealias ValueProvider = inject.InstanceSource
