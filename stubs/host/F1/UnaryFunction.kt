// Stand-in for the Kotlin standard library's one-argument function type under the name the code uses.
package F1

typealias UnaryFunction = (Any?) -> Any?
