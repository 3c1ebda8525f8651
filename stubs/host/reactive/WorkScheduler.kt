// Stand-in for the Rx-style core's scheduler that the adapter session is given.
package reactive

class WorkScheduler
