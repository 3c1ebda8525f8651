/*
 * Covers several small helpers behind PluginDispatcher: layout changes routed to one activity's
 * listener, and styled attributes read through a framework style. Also covered are font lookup on
 * attributes that hold no font, a capped pool of recycled RecyclerView update ops, and child
 * access through a RecyclerView.
 */
package plugin.bridge

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import channels.FontCallback
import channels.LazyHolder
import codec.ListEncoder
import embedding.ObjectPool
import layout.LayoutInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recycler.UpdateOp
import support.ChannelHandler
import tracking.ActivityListener
import tracking.ListenerRegistry

@RunWith(RobolectricTestRunner::class)
class ViewHelpersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun layoutChangeReachesOnlyThatActivityOnce() {
        val shown = Robolectric.buildActivity(Activity::class.java).get()
        val other = Robolectric.buildActivity(Activity::class.java).get()
        val seen = mutableListOf<Pair<Activity, LayoutInfo>>()
        // Each ActivityListener is tied to one activity and keeps the last info it received.
        val registry = ListenerRegistry()
        registry.listeners.add(ActivityListener(shown) { seen.add(shown to it) })
        registry.listeners.add(ActivityListener(other) { seen.add(other to it) })
        val dispatcher = PluginDispatcher(LazyHolder { registry })
        val info = LayoutInfo(listOf(Rect(0, 0, 10, 20)))
        dispatcher.onLayoutChanged(shown, info)
        // An equal info is a repeat and is dropped.
        dispatcher.onLayoutChanged(shown, LayoutInfo(listOf(Rect(0, 0, 10, 20))))
        // The repeat is a new LayoutInfo equal to the first, so it is compared by value, not
        // identity.
        assertEquals(listOf(shown to info), seen)
        // lastInfo still holds the first instance, so the dropped repeat did not replace it, and
        // the other activity's listener was never called.
        assertSame(info, registry.listeners[0].lastInfo)
        assertNull(registry.listeners[1].lastInfo)
    }

    // A switch's attributes as its framework style (switchStyle) gives them, in ascending id order.
    private fun obtainSwitchAttributes(): PluginDispatcher {
        val ids = intArrayOf(
            android.R.attr.textColor, android.R.attr.background, android.R.attr.textOn,
            android.R.attr.thumb, android.R.attr.fontFamily
        )
        // With no attribute set, values come from switchStyle and the theme; results are read by
        // position in ids, 0 for textColor through 4 for fontFamily.
        return PluginDispatcher.obtain(context, null, ids, android.R.attr.switchStyle)
    }

    @Test
    fun obtainResolvesFrameworkColorsAndDrawables() {
        val styled = obtainSwitchAttributes()
        val colors = styled.getColorStateList(0)!!
        assertTrue(colors.isStateful)
        // The disabled color differs from the default, so the list carries per-state colors from
        // the style.
        assertNotEquals(colors.defaultColor, colors.getColorForState(intArrayOf(-android.R.attr.state_enabled), 0))
        assertTrue(styled.getDrawable(1) is RippleDrawable)
        styled.recycleAttributes()
    }

    @Test
    fun getFontFailsWithoutAFontFamily() {
        val styled = obtainSwitchAttributes()
        var failures = 0
        val callback = object : FontCallback {
            override fun onFontRetrieved(typeface: Typeface) = throw AssertionError("no font expected")

            override fun fail() {
                failures++
            }
        }
        // No resource: null, and the callback is not told.
        assertNull(styled.getFont(4, Typeface.NORMAL, callback))
        assertEquals(0, failures)
        // A string ("ON") is no path under res/.
        assertNull(styled.getFont(2, Typeface.NORMAL, callback))
        assertEquals(1, failures)
        // A drawable XML: its root is not <font-family>.
        assertNull(styled.getFont(3, Typeface.NORMAL, callback))
        assertEquals(2, failures)
        styled.recycleAttributes()
    }

    @Test
    fun recycledOpsFillThePoolOnce() {
        val dispatcher = PluginDispatcher(ListEncoder(0))
        // The first held object is the pool the ops are returned to.
        val pool = dispatcher.first as ObjectPool
        val op = UpdateOp()
        val ops = arrayListOf(op, UpdateOp())
        dispatcher.recycleUpdateOps(ops)
        assertTrue(ops.isEmpty())
        assertEquals(2, pool.size)
        assertSame(op, pool.items[0])
        // Recycling an op the pool already holds throws instead of storing it twice.
        assertThrows(IllegalStateException::class.java) { dispatcher.recycleUpdateOps(arrayListOf(op)) }
        // Past the 30 slots, ops are dropped.
        dispatcher.recycleUpdateOps(ArrayList(List(40) { UpdateOp() }))
        // With 2 already pooled, 28 of the 40 fit and 12 are dropped.
        assertEquals(30, pool.size)
    }

    @Test
    fun childAccessThroughTheRecyclerView() {
        val recycler = RecyclerView(context)
        val child = View(context)
        recycler.addView(View(context))
        recycler.addView(child)
        // The helper forwards child queries to the RecyclerView, so it sees both added views in
        // order.
        val helper = PluginDispatcher(ChannelHandler(0, recycler))
        assertEquals(2, helper.getChildCount())
        assertSame(child, helper.getChildAt(1))
        assertEquals("0, hidden list:0", helper.toString())
    }
}
