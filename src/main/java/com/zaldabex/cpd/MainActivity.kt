/*
 * Hosts the main screen: a pager of tab pages built from the configured tabs, driven by a bottom
 * navigation bar, with extra fragments that can be stacked over the current tab. A tab selection
 * goes through onItemSelected to the view model, which holds this activity as its listener, and
 * showPage switches the pager and the overlay stacks. Overlay fragments are kept per pager
 * position in fragmentStacks: pushFragment adds to them, back pops them, and reselecting a tab
 * clears them. Event-bus channels update badges, the bar's visibility and the selected tab, and
 * the selected index is saved and restored across recreation.
 */
package com.zaldabex.cpd

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.zaldabex.cpd.activity.BaseActivity
import com.zaldabex.cpd.activity.QRScanActivity
import com.zaldabex.cpd.adapter.MainPagerAdapter
import com.zaldabex.cpd.device.setVisible
import com.zaldabex.cpd.entity.DvtTab
import com.zaldabex.cpd.helper.FileLogger
import com.zaldabex.cpd.helper.IOUtils
import com.zaldabex.cpd.helper.NotificationEvent
import com.zaldabex.cpd.login.BaseBiometricFragment
import com.zaldabex.cpd.login.LaunchRequest
import com.zaldabex.cpd.push.PushManager
import com.zaldabex.cpd.view.ProgressView
import com.zaldabex.cpd.viewmodel.MainViewModel
import com.zaldabex.cpd.widget.BottomNavigationBar
import com.zaldabex.cpd.widget.NavigationItemView
import com.zaldabex.cpd.widget.TabItem
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Stack

class MainActivity : BaseActivity(), ProgressView,
    BottomNavigationBar.OnItemSelectedListener {

    /**
     * Assigned first thing in onCreate, so every later callback can use it.
     */
    private lateinit var viewModel: MainViewModel

    private var adapter: MainPagerAdapter? = null

    private var tabItems: List<TabItem>? = null

    /**
     * Positions of the special tabs, or -1 when the configuration has no such tab. No real pager
     * position is negative, so a missing scan tab never triggers the scanner.
     */
    private var scanIndex = -1
    private var profileIndex = -1
    private var alertIndex = -1

    /**
     * Overlay fragments per pager position. Entries are created lazily by pushFragment and dropped
     * when their tab is reselected. Back leaves an emptied stack under its key.
     */
    private val fragmentStacks = mutableMapOf<Int, Stack<BaseBiometricFragment>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        viewModel.listener = this

        // Each tab item takes the configured selected and unselected icons, falling back to the
        // defaults for the tab id when the lookup is empty. The default icons always hold the defaults.
        tabItems = Configurations.configuration.tabs?.map { tab ->
            TabItem(tab).also { tabItem ->
                TabItem.setSelectedIcon(tabItem,
                    Configurations.getString(
                        tab.selectedIcon
                    ).ifEmpty { DvtTab.getDefaultSelectedIconById(tab.id) })
                TabItem.setIcon(tabItem,
                    Configurations.getString(
                        tab.unSelectedIcon
                    ).ifEmpty { DvtTab.getDefaultIconById(tab.id) })
                TabItem.setDefaultSelectedIcon(tabItem, DvtTab.getDefaultSelectedIconById(tab.id))
                TabItem.setDefaultIcon(tabItem, DvtTab.getDefaultIconById(tab.id))
            }
        } ?: emptyList()

        // The elvis above makes tabItems an empty list rather than null, so the non-null
        // assertions here and below hold.
        scanIndex = tabItems!!.indexOfFirst { it.tabData.id == "scan" }

        profileIndex = tabItems!!.indexOfFirst { it.tabData.id == "profile" }

        alertIndex = tabItems!!.indexOfFirst { it.tabData.id == "alert" }

        adapter = MainPagerAdapter(supportFragmentManager, tabItems!!)

        // A limit equal to the tab count keeps every tab page alive when switching, so a tab's
        // state survives while others are shown.
        viewPager.offscreenPageLimit = tabItems!!.size

        viewPager.adapter = adapter

        navigationBar.callback = this

        navigationBar.setItems(tabItems!!)

        // A saved index wins over the intent extra, so recreation returns to the tab the user was
        // on and not the one first requested.
        if (savedInstanceState != null) {
            val value = savedInstanceState.getInt("selected_tab", -1)
            if (FileLogger.isEnabled()) FileLogger.info("MainActivity", "on restore index, value is $value")
            if (value >= 0) {
                navigationBar.selectedIndex = value
                onItemSelected(value)
            }
        } else if (intent != null) {
            val value = intent.getStringExtra("selected_tab_id")
            if (value != null) {
                if (FileLogger.isEnabled()) FileLogger.info("MainActivity", "get preselected index, value is $value")
                selectTabById(value)
            }
        }

        LiveEventBus.get(
            "NOTIFICATION_EVENT",
            NotificationEvent::class.java
        )
            .observe(this, Observer { event ->
                if (event == null) return@Observer
                // An event whose id matches no tab's badgeNotificationId is ignored.
                val id = event.id
                val badgeCount = event.count
                val tabItem =
                    tabItems?.find { item -> item.tabData.badgeNotificationId == id }
                        ?: return@Observer
                tabItem.badgeCount = badgeCount
                // Refresh every navigation item so the new badge value is shown
                val bar = navigationBar
                (0 until bar.childCount)
                    .mapNotNull { index -> bar.getChildAt(index) as? NavigationItemView }
                    .forEach { item ->
                        item.currentItem?.also { item.bind(it) }
                    }
            })

        // Sticky observation also delivers the last value posted before this activity subscribed,
        // so a hide request sent earlier still applies.
        LiveEventBus.get("TABS_DISPLAY_EVENT", Boolean::class.java)
            .observeSticky(
                this, Observer { visible ->
                    if (visible == null) return@Observer
                    navigationBar.setVisible(visible, true)
                })

        // A tab id posted before this activity existed is still applied once it subscribes.
        LiveEventBus.get("TABS_SELECT_EVENT", String::class.java)
            .observeSticky(
                this, Observer { tabId ->
                    if (tabId == null) return@Observer
                    selectTabById(tabId)
                })

        // Registers for push through the Huawei service with this activity as context.
        PushManager.startHuaweiPush(this)

        // Fetches the configured splash image ahead of time so a later launch can use it.
        IOUtils.cacheUrl(Configurations.getSplashImageUrl())
    }

    /**
     * The stack is keyed by the tab currently shown, so the fragment belongs to that tab and is
     * hidden and shown with it. The cast fails with ClassCastException if the class name does not
     * name a BaseBiometricFragment.
     */
    fun pushFragment(request: LaunchRequest) {
        val index = viewPager.currentItem
        val stack = fragmentStacks.getOrPut(index) { Stack() }
        val fragment = Fragment.instantiate(this, request.className, request.args)
                as BaseBiometricFragment
        stack.push(fragment)
        fragment.arguments = request.args
        supportFragmentManager.beginTransaction()
            .apply {
                // Added on top of the pager in padFragmentContainer. The pager fragment stays
                // underneath and is not replaced.
                add(R.id.padFragmentContainer, fragment)
                commit()
            }
    }

    private fun selectTabById(id: String) {
        // Gives -1 when tabItems is null or no tab has this id, and then nothing is selected.
        val index = tabItems?.indexOfFirst { item -> item.tabData.id == id } ?: -1
        if (FileLogger.isEnabled()) FileLogger.info("MainActivity", "onNewIntent, select tab: $index")
        if (index >= 0) {
            onItemSelected(index)
        }
    }

    /**
     * Called when the running activity is brought forward with a new intent, so a tab request
     * reaches it without a new instance.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val id = intent?.getStringExtra("selected_tab_id")
        if (id != null) selectTabById(id)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putInt("selected_tab", navigationBar.selectedIndex)
    }

    /**
     * Example with tabs home, scan and profile: position 1 opens QRScanActivity and the pager
     * stays where it was. Tapping the tab already shown clears its overlays, and tapping another
     * tab hides the old overlays and shows the new tab's overlays.
     */
    override fun showPage(position: Int) {
        if (position == scanIndex) {
            startActivity(Intent(this, QRScanActivity::class.java))
            return
        }
        val oldPosition = viewPager.currentItem
        if (oldPosition == position) {
            // The callback only records removals on this transaction, and the commit below applies
            // them. Dropping the map entry afterwards lets the next push start with a fresh stack.
            supportFragmentManager.beginTransaction()
                .also { transaction ->
                    forEachStackedFragment(oldPosition) {
                        transaction.remove(it)
                    }
                    transaction.commit()
                }
            fragmentStacks.remove(oldPosition)
            navigationBar.setVisible(true, true)
            // Reapplied because the removed overlays may have changed the status bar color.
            adapter?.currentFragment?.applyStatusBarColor()
        } else {
            setStackVisible(oldPosition, false)
            setStackVisible(position, true)
        }
        if (FileLogger.isEnabled()) FileLogger.info("MainActivity", "Main select item: $position")
        // Switches without a scroll animation.
        viewPager.setCurrentItem(position, false)
    }

    override fun onItemSelected(position: Int) {
        viewModel.setPage(position)
        // Selecting scan leaves the bar's highlight on the previous tab, because scan opens a
        // separate screen and not a page.
        if (position != scanIndex) {
            navigationBar.selectedIndex = position
        }
    }

    /**
     * Order of checks: first the top overlay of the current tab, then the pager fragment, and only
     * then does the task go to the background instead of the activity finishing.
     */
    override fun onBackPressed() {
        val index = viewPager.currentItem
        val stack = fragmentStacks[index]
        if (stack != null && stack.isNotEmpty()) {
            val currentFragment = stack.peek()
            // An overlay is popped and removed only when its isBackBlocked() returns true.
            // Otherwise control falls through to the pager fragment's check.
            if (currentFragment != null && currentFragment.isBackBlocked()) {
                stack.pop()
                supportFragmentManager.beginTransaction().let {
                    it.remove(currentFragment)
                    it.commit()
                }
                // With the last overlay gone, the bar is shown again and the pager fragment's
                // status bar color comes back.
                if (stack.isEmpty()) {
                    navigationBar.setVisible(true, true)
                    adapter?.currentFragment?.applyStatusBarColor()
                }
                return
            }
        }
        val fragment = adapter?.currentFragment
        if (fragment != null && fragment.isBackBlocked()) {
            return
        }
        moveTaskToBack(true)
    }

    /**
     * Does nothing when the tab has no stack. It visits fragments from the bottom of the stack to
     * the top, and callers record their operations on their own transaction.
     */
    private fun forEachStackedFragment(
        index: Int,
        callback: (fragment: BaseBiometricFragment) -> Unit
    ) {
        if (fragmentStacks.containsKey(index)) {
            fragmentStacks[index]?.also { stack ->
                supportFragmentManager.beginTransaction().also { transaction ->
                    stack.forEach { fragment ->
                        callback(fragment)
                    }
                    transaction.commit()
                }
            }
        }
    }

    /**
     * Hides or shows every overlay of one tab in a single transaction, so the overlays stay tied
     * to their tab when the pager moves.
     */
    private fun setStackVisible(index: Int, visible: Boolean) {
        supportFragmentManager.beginTransaction().also { transaction ->
            forEachStackedFragment(index) {
                if (visible) {
                    transaction.show(it)
                } else {
                    transaction.hide(it)
                }
            }
            transaction.commit()
        }
    }

    /**
     * Only delegates to BaseActivity.
     */
    override fun showToast(message: String?, duration: Int) {
        super.showToast(message, duration)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful result for request code 200 recreates the activity. onCreate then rebuilds
        // the tabs from Configurations, and the saved index brings back the selected tab.
        when (requestCode) {
            200 -> {
                if (resultCode == Activity.RESULT_OK) {
                    recreate()
                }
            }
        }
    }
}
