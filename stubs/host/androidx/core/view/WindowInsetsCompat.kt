// Stand-in for androidx.core's WindowInsetsCompat: wraps the platform insets.
package androidx.core.view

import android.view.View
import android.view.WindowInsets

class WindowInsetsCompat private constructor(val windowInsets: WindowInsets) {
    companion object {
        // A view would let the root view's insets be copied in; callers here pass none.
        @JvmStatic
        fun toWindowInsetsCompat(insets: WindowInsets, view: View?): WindowInsetsCompat = WindowInsetsCompat(insets)
    }
}
