/*
 * Hosts the pattern login screen. A LoginPatternFragment is added only on first creation; after
 * recreation the restored fragment is reused, so no duplicate is stacked in the container.
 */
package com.zaldabex.cpd.activity

import android.os.Bundle
import com.zaldabex.cpd.R
import com.zaldabex.cpd.login.LoginPatternFragment

class AuthActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        if (savedInstanceState == null) {
            val fragment = LoginPatternFragment()
            supportFragmentManager.beginTransaction().apply {
                add(R.id.container, fragment)
                commit()
            }
        }
    }
}
