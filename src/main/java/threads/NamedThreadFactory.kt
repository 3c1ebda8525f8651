package threads

import java.util.concurrent.ThreadFactory

/** The injector's worker threads, numbered from [count] in creation order. */
class NamedThreadFactory : ThreadFactory {
    @JvmField var count: Int = 0

    override fun newThread(runnable: Runnable): Thread {
        return Thread(runnable, "flutter-worker-" + count++)
    }
}
