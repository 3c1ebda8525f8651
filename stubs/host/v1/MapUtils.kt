// The same stand-in mapOf under the second name the code uses.
package v1

typealias MapUtils = maps.MapUtils
