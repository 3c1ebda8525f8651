/*
 * Gives Holder a second name in the callback package.
 */
package callback

typealias OwnerCallback = binding.Holder
