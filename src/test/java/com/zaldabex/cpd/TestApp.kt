/*
 * Test Application that puts SoLoader in test mode before App.onCreate runs.
 */
package com.zaldabex.cpd

import com.facebook.soloader.SoLoader

/** The app under Robolectric: Fresco's SoLoader can't find native libraries there. */
class TestApp : App() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}
