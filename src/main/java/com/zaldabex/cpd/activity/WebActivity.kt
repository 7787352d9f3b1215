/*
 * Hosts one BaseWebFragment in R.id.container, built from the intent's data url and the header
 * flags that createIntent stores. createIntent adds only the flags, so callers must set the data
 * uri themselves.
 */
package com.zaldabex.cpd.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zaldabex.cpd.R
import com.zaldabex.cpd.login.BaseWebFragment

/**
 * Shows the intent's data url in a BaseWebFragment with the given header flags.
 */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            val url = intent.data?.toString()
            // A missing or empty url leaves nothing to show, so the activity closes before any
            // fragment is added.
            if (url.isNullOrEmpty()) {
                finish()
                return
            }
            val fragment = BaseWebFragment.newInstance(url, intent.getIntExtra(EXTRA_HEADER_FLAGS, 0), true)
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment, "WebFragment")
                    .commit()
        }
    }

    companion object {
        private const val EXTRA_HEADER_FLAGS = "extra_header_flags"

        /**
         * The flags travel as an int extra that onCreate reads back, defaulting to 0 when the
         * extra is absent.
         */
        fun createIntent(context: Context, headerFlags: Int): Intent {
            return Intent(context, WebActivity::class.java).putExtra(EXTRA_HEADER_FLAGS, headerFlags)
        }
    }
}
