// Stand-in for the BLE library's logger: writes to logcat at the given priority.
package logging

import android.util.Log

object BleLog {
    @JvmStatic
    fun log(priority: Int, error: Throwable?, message: String) {
        Log.println(priority, "BleLog", message + "\n" + Log.getStackTraceString(error))
    }
}
