/*
 * The outcome kinds a response can have, each carrying a mutable byte code that is 0 until
 * assigned.
 */
package protocol;

public enum ResponseStatus {
    REPORT_FROM_DEVICE,
    REFUSED_BY_DEVICE,
    TIMEOUT_RECEIVE_RESPONSE,
    DATA_READER_ERROR;

    public byte code;
}
