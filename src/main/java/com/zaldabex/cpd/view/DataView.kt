package com.zaldabex.cpd.view

import com.zaldabex.cpd.entity.DvtUser

/**
 * Data view
 */
interface DataView : BaseView {
    fun showUser(user: DvtUser)
    fun showAlertEnabled(enabled: Boolean)
    /**
     * Sets the biometric switch and whether its row shows together in one call.
     */
    fun showBiometricState(enabled: Boolean, supported: Boolean)
    fun showPatternEnabled(enabled: Boolean)
    fun onLoggedOut()
}
