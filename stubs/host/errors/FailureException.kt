// Stand-in for the Rx-style core's failure that an error source emits.
package errors

class FailureException(message: String?) : RuntimeException(message)
