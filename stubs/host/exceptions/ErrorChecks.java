// Stand-in for the Rx-style core's fatal-error check.
package exceptions;

public final class ErrorChecks {
    private ErrorChecks() {
    }

    // Errors the VM cannot recover from must not be turned into onError signals.
    public static void rethrowIfFatal(Throwable error) {
        if (error instanceof VirtualMachineError) {
            throw (VirtualMachineError) error;
        }
        if (error instanceof LinkageError) {
            throw (LinkageError) error;
        }
    }
}
