/*
 * Wraps a MainActivity and looks up its tab bar, pager and each tab's title, badge and icon on
 * every access, so reads after a click or an event see the current view tree. Tab index i is the
 * i-th child of navigationBar, which the tests take as matching pager page i.
 */
package com.zaldabex.cpd.main

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.zaldabex.cpd.MainActivity
import com.zaldabex.cpd.R
import com.zaldabex.cpd.widget.DotView
import com.zaldabex.cpd.widget.NavigationItemView
import com.facebook.drawee.view.SimpleDraweeView

/** Test helper: reads MainActivity's tab bar and pager as a user sees them. */
class MainScreen(val activity: MainActivity) {
    val bar: View get() = activity.findViewById(R.id.navigationBar)
    val pager: ViewPager get() = activity.findViewById(R.id.viewPager)
    /**
     * Every child of navigationBar must be a NavigationItemView, or the cast throws.
     */
    val items: List<NavigationItemView>
        get() = (bar as android.view.ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) as NavigationItemView } }

    fun title(i: Int) = items[i].findViewById<TextView>(R.id.content_view).text.toString()
    fun dot(i: Int) = items[i].findViewById<DotView>(R.id.dot_view)

    /** The image request the icon's controller holds ("res:///<drawable id>" for the default icons). */
    fun icon(i: Int) = items[i].findViewById<SimpleDraweeView>(R.id.icon_view).controller.toString()

    /**
     * Returns -1 when no item is selected.
     */
    fun selected() = items.indexOfFirst { it.itemSelected }
}
