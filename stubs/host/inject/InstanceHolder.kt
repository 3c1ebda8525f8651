// Stand-in for the dependency-injection instance holder: a value bound once.
package inject

class InstanceHolder(val value: Any?)
