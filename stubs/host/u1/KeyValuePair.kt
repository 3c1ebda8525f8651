// The same stand-in Pair under the second name the code uses.
package u1

typealias KeyValuePair = tuples.KeyValuePair
