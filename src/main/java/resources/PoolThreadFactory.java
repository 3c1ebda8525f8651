package resources;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the threads of ExecutorHolder's pool so they can be told apart in traces.
 */
public final class PoolThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("executor_holder_" + count.getAndIncrement());
        return thread;
    }
}
