// Stand-in for the dependency-injection factory: the provider interface under another name.
package providers

typealias Factory = inject.InstanceSource
