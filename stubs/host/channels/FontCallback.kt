// Stand-in for androidx core's ResourcesCompat.FontCallback.
package channels

import android.graphics.Typeface

interface FontCallback {
    fun onFontRetrieved(typeface: Typeface)

    fun fail()
}
