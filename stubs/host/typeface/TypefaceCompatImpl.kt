// Stand-in for androidx core's TypefaceCompat (the typeface cache, family loading) and its file-based implementation.
package typeface

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import androidx.datastore.preferences.protobuf.CompatHelpers
import app.CallbackTask
import channels.FontCallback
import java.io.File
import java.io.IOException
import kotlin.math.abs

class TypefaceCompatImpl {
    /**
     * Typeface loads only from files and assets, so the font resource is copied to a temporary
     * file first. The resource id locates the bytes; path is the caller's record of them. Returns
     * null when the resource cannot be read or holds no font.
     */
    fun createFromFile(context: Context, resources: Resources, id: Int, path: String?, style: Int): Typeface? {
        var file: File? = null
        try {
            val tmp = File.createTempFile(".font", null, context.cacheDir)
            file = tmp
            resources.openRawResource(id).use { input -> tmp.outputStream().use { input.copyTo(it) } }
            return Typeface.create(Typeface.createFromFile(tmp), style)
        } catch (e: IOException) {
            return null
        } catch (e: RuntimeException) {
            // Typeface.createFromFile throws when the file is not a font.
            return null
        } finally {
            file?.delete()
        }
    }

    companion object {
        @JvmField val cache = LruCache<String, Typeface>(16)
        @JvmField val impl = TypefaceCompatImpl()

        @JvmStatic
        fun cacheKey(resources: Resources, id: Int, path: String, cookie: Int, style: Int): String {
            return resources.getResourcePackageName(id) + "-" + path + "-" + cookie + "-" + id + "-" + style
        }

        /**
         * Loads the family's font nearest to the style (weight 700 for bold, then the italic flag),
         * caches it under the family's key and posts it to the callback; fails the callback when
         * none loads.
         */
        @JvmStatic
        fun createFromFamily(
            context: Context, family: Any, resources: Resources, id: Int, path: String, cookie: Int, style: Int,
            callback: FontCallback
        ): Typeface? {
            val weight = if (style and Typeface.BOLD != 0) 700 else 400
            val italic = style and Typeface.ITALIC != 0
            @Suppress("UNCHECKED_CAST")
            val best = (family as List<CompatHelpers.FontFile>).minByOrNull {
                abs(it.weight - weight) * 2 + (if (it.italic == italic) 0 else 1)
            }
            val typeface = best?.let { impl.createFromFile(context, resources, it.resourceId, path, style) }
            if (typeface == null) {
                callback.fail()
                return null
            }
            cache.put(cacheKey(resources, id, path, cookie, style), typeface)
            Handler(Looper.getMainLooper()).post(CallbackTask(2, callback, typeface))
            return typeface
        }
    }
}
