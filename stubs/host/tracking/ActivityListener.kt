// Stand-in for androidx.window's per-activity window-layout listener.
package tracking

import android.app.Activity
import java.util.function.Consumer
import layout.LayoutInfo

class ActivityListener(val activity: Activity, val consumer: Consumer<LayoutInfo>) {
    var lastInfo: LayoutInfo? = null
}
