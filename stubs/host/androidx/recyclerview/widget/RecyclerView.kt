// Stand-in for androidx.recyclerview's RecyclerView: a plain ViewGroup under that name (a
// FrameLayout, so children are measured and laid out); the code only reads its children.
package androidx.recyclerview.widget

import android.content.Context
import android.widget.FrameLayout

class RecyclerView(context: Context) : FrameLayout(context)
