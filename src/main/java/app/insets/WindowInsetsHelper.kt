/*
 * Reads the current window's insets from WindowManager's current window metrics and wraps them as
 * WindowInsetsCompat with no view attached.
 */
package app.insets

import android.content.Context
import android.view.WindowInsets
import android.view.WindowManager

import androidx.core.view.WindowInsetsCompat

object WindowInsetsHelper {
    fun currentWindowInsets(context: Context): WindowInsetsCompat {
        val windowInsets: WindowInsets =
            context.getSystemService(WindowManager::class.java)!!.currentWindowMetrics.windowInsets
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null)
    }
}
