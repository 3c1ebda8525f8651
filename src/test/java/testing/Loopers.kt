package testing

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Moves the clock in 10 ms steps until [done] or [limitMs], running the main looper and the
 * HandlerThreads the code starts itself (PluginDispatcher's "Get All Info" reload).
 */
fun runLoopers(limitMs: Long = 60_000, done: () -> Boolean) {
    val main = Looper.getMainLooper()
    var elapsed = 0L
    while (!done() && elapsed < limitMs) {
        shadowOf(main).idleFor(Duration.ofMillis(10))
        elapsed += 10
        // A reload thread runs on its own and may quit between the listing and its idle.
        ShadowLooper.getAllLoopers().filter { it != main }.forEach { runCatching { shadowOf(it).idle() } }
    }
}
