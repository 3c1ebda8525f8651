// Stand-in for androidx.window's WindowLayoutInfo: the bounds of a window's display features.
package layout

import android.graphics.Rect

// A data class, so equal infos compare equal and a repeat is recognised.
data class LayoutInfo(val displayFeatures: List<Rect>)
