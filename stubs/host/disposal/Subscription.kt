// Stand-in for the Rx-style core's Disposable under the second name the code uses.
package disposal

typealias Subscription = disposable.Disposable
