/*
 * Checks under Robolectric that currentWindowInsets returns a wrapper whose windowInsets equal
 * those from the current window metrics of an activity that was built but not started.
 */
package app.insets

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowInsetsHelperTest {
    @Test
    fun readsTheCurrentWindowMetricsInsets() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val expected = activity.windowManager.currentWindowMetrics.windowInsets
        assertEquals(expected, WindowInsetsHelper.currentWindowInsets(activity).windowInsets)
    }
}
