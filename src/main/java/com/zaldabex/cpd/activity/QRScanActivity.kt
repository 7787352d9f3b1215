/*
 * Hosts a QRScanFragment and passes the caller's callback_with_result flag, false when absent, on
 * as a fragment argument.
 */
package com.zaldabex.cpd.activity

import android.os.Bundle
import com.zaldabex.cpd.R
import com.zaldabex.cpd.login.QRScanFragment

class QRScanActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        // Adds the fragment only on first creation, since the fragment manager restores it on
        // recreation and adding it again would stack a second one.
        if (savedInstanceState == null) {
            val fragment = QRScanFragment()
            val args = Bundle()
            args.putBoolean("callback_with_result", intent.getBooleanExtra("callback_with_result", false))
            fragment.arguments = args
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment)
                    .commit()
        }
    }

    override fun isNavigationBarDark(): Boolean {
        return true
    }
}
