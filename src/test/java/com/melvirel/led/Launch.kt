/*
 * Launches MainActivity under Robolectric through create, start and resume. It then prints the
 * title and a depth-first dump of what the visible views show. It asserts nothing; the output is
 * the only result.
 */
package com.melvirel.led

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric and prints what its first screen shows (see README). */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.title}")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        // A view that is not visible hides its whole subtree from the dump.
        if (view.visibility != View.VISIBLE) return
        // A TextView with text prints that text; a leaf view of another kind prints its content
        // description instead.
        if (view is TextView && view.text.isNotEmpty()) println("[${view.javaClass.simpleName}] ${view.text}")
        else if (view !is ViewGroup && view.contentDescription != null) println("[${view.javaClass.simpleName}] ${view.contentDescription}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
