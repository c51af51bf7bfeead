/*
 * With nothing saved, checks that the app opens on the device page and that each tab shows its own
 * page. Each page is identified by one view found only on it. tab() idles, so the fragment replace
 * has run before the lookup.
 */
package com.melvirel.led

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnDevicePageAndEachTabShowsItsPage() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.view<TextView>(R.id.emptyText).visibility)

        activity.tab(R.id.tab_scene)
        // With no saved devices, the scene page counts zero connected out of zero.
        assertEquals("已连接 0/0", activity.view<TextView>(R.id.statusText).text.toString())

        activity.tab(R.id.tab_debug)
        assertTrue(activity.view<TextView>(R.id.logText).text.startsWith("就绪"))

        activity.tab(R.id.tab_device)
        assertEquals(View.VISIBLE, activity.view<TextView>(R.id.emptyText).visibility)
    }
}
