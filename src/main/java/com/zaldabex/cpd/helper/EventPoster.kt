/*
 * Posts app-wide events on LiveEventBus channels keyed by fixed strings. Subscribers must observe
 * the same key with the same payload type: Unit for logout and global failure, otherwise a
 * NotificationEvent, a Boolean or a tab id String.
 */
package com.zaldabex.cpd.helper

import com.jeremyliao.liveeventbus.LiveEventBus

object EventPoster {
    fun postLogout() {
        LiveEventBus.get("LOGOUT_EVENT").post(Unit)
    }

    fun postShowGlobalFailed() {
        LiveEventBus.get("SHOW_GLOBAL_FAILED_EVENT").post(Unit)
    }

    fun postNotification(id: String, count: Int) {
        LiveEventBus.get("NOTIFICATION_EVENT").post(NotificationEvent(id, count))
    }

    fun postTabsDisplay(display: Boolean) {
        LiveEventBus.get("TABS_DISPLAY_EVENT").post(display)
    }

    fun postTabSelect(tabId: String) {
        LiveEventBus.get("TABS_SELECT_EVENT").post(tabId)
    }
}
