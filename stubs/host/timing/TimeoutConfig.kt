// Stand-in for the BLE library's operation timeout configuration.
package timing

import java.util.concurrent.TimeUnit

class TimeoutConfig(val timeout: Long, val unit: TimeUnit) {
    companion object {
        @JvmField
        val DEFAULT = TimeoutConfig(30, TimeUnit.SECONDS)
    }
}
