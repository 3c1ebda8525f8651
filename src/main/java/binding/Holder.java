package binding;

/**
 * Binds a target to a role chosen by kind; the OTA session keeps its controller here and the
 * platform plugin its method channel.
 */
public final class Holder {
    public final int kind;
    public final Object target;

    public Holder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
