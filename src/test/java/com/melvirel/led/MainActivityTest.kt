package com.melvirel.led

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnDevicePageAndEachTabShowsItsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val empty = activity.view<TextView>(R.id.emptyText)
        assertEquals(View.VISIBLE, empty.visibility)

        val nav = activity.view<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.tab_scene
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已连接 0/0", activity.view<TextView>(R.id.statusText).text.toString())

        nav.selectedItemId = R.id.tab_debug
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.view<TextView>(R.id.logText).text.contains("就绪"))

        nav.selectedItemId = R.id.tab_device
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.view<TextView>(R.id.emptyText).visibility)
    }
}
