package com.zaldabex.cpd.view

import com.zaldabex.cpd.entity.DvtUser

/**
 * Data view
 */
interface DataView : BaseView {
    fun showUser(user: DvtUser)
    fun setLoading(loading: Boolean)
    /**
     * Sets the loading and enabled states together in one call.
     */
    fun setLoadingState(loading: Boolean, enabled: Boolean)
    fun setEnabled(enabled: Boolean)
    fun dismissLoading()
}
