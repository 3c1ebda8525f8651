// Stand-in for androidx.window's registry of window-layout listeners.
package tracking

import java.util.concurrent.CopyOnWriteArrayList

class ListenerRegistry {
    val listeners = CopyOnWriteArrayList<ActivityListener>()
}
