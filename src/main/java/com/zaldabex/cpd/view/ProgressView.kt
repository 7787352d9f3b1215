/*
 * Adds to BaseView a call asking the view to show the page at a position.
 */
package com.zaldabex.cpd.view

interface ProgressView : BaseView {
    fun showPage(position: Int)
}
