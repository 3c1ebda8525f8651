// Stand-in for the Rx-style core's single-value observer under the second name the code uses.
package reactive

typealias ResultObserver = ValueObserver
