package resources;

import androidx.datastore.preferences.protobuf.CompatHelpers;

import java.util.concurrent.Executors;

public final class ExecutorHolder extends CompatHelpers {
    public static volatile ExecutorHolder instance;
    public final Object lock;

    // Kind 1 holds a plain lock object; any other kind wraps a kind-1 holder.
    public ExecutorHolder(int kind) {
        super(0);
        switch (kind) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                return;
            default:
                // Any kind other than 1 builds a nested kind-1 holder, so it also creates its own
                // four-thread pool.
                this.lock = new ExecutorHolder(1);
                return;
        }
    }
}
