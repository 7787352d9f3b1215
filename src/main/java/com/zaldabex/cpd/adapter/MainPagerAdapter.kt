/*
 * Supplies one fragment per tab item for a ViewPager and tracks the primary page for status bar
 * handling. getItem returns ProfileFragment for the profile tab, a web fragment for tabs with a
 * configured URI, and an empty Fragment otherwise. setPrimaryItem clears transparency on the
 * previous page and applies it to the new one.
 */
package com.zaldabex.cpd.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.entity.DvtTab
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.login.BaseWebFragment
import com.zaldabex.cpd.login.ProfileFragment
import com.zaldabex.cpd.login.StatusBarFragment
import com.zaldabex.cpd.widget.TabItem

internal class MainPagerAdapter(manager: FragmentManager, private val items: List<TabItem>) : FragmentPagerAdapter(manager) {

    @JvmField
    var currentFragment: StatusBarFragment? = null

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Fragment {
        val id = items[position].tabData.id
        if (FileLogger.isEnabled()) FileLogger.info("MainAdapter", "get item, position: $position, id: $id")
        if (id == DvtTab.ID_PROFILE) {
            return ProfileFragment()
        }
        // The return inside apply exits getItem. Tabs with no URI entry fall through to a blank
        // Fragment.
        Configurations.configuration.uris?.get(id)?.apply {
            val url = Configurations.getWebUrl(this.url)
            return BaseWebFragment.newInstance(url, 0, false)
        }
        return Fragment()
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        currentFragment?.apply { transparent = false }
        // Pages that are not StatusBarFragment leave currentFragment null, so no status bar change
        // is applied for them.
        currentFragment = obj as? StatusBarFragment
        currentFragment?.apply { setStatusBarTransparent() }
    }
}
