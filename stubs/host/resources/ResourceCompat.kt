// Stand-in for androidx core's ResourcesCompat / ContextCompat drawable lookup.
package resources

import android.content.Context
import android.graphics.drawable.Drawable

object ResourceCompat {
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
