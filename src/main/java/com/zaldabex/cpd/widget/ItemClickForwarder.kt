/*
 * Click listener that reports a fixed tab position to the bar's current callback.
 */
package com.zaldabex.cpd.widget

import android.view.View

internal class ItemClickForwarder(private val position: Int, private val bar: BottomNavigationBar) : View.OnClickListener {
    override fun onClick(view: View) {
        bar.callback?.onItemSelected(position)
    }
}
