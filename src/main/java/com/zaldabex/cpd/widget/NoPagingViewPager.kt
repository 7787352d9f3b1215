/*
 * Keeps a ViewPager from reacting to swipes. Both touch hooks return false, so the pager neither
 * intercepts nor consumes touches, and pages change only through code.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A simple implementation that disable manually change ViewPager's tab
 */
class NoPagingViewPager : ViewPager {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
