/*
 * Runs BiometricActivity on a Robolectric device made to report fingerprint hardware with one
 * enrolled print. The test then drives the shadow FingerprintManager to fail or succeed, or
 * cancels the prompt dialog. A rejected finger leaves the prompt open. Success finishes with
 * RESULT_OK. Cancelling finishes with RESULT_CANCELED and shows a toast.
 */
package com.zaldabex.cpd.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import com.zaldabex.cpd.App
import com.zaldabex.cpd.activity.BiometricActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** BiometricActivity as the profile and unlock screens start it, on a device with an enrolled finger. */
@RunWith(RobolectricTestRunner::class)
class BiometricPromptTest {

    private lateinit var sensor: ShadowFingerprintManager

    @Before
    fun setUp() {
        // The system feature, the hardware flag and the enrolment are all set, so the device
        // reports a usable sensor whichever of these is checked.
        shadowOf(App.instance.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        sensor = Shadow.extract(App.instance.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
    }

    @Test
    fun acceptedFingerReturnsOk() {
        val activity = Robolectric.buildActivity(BiometricActivity::class.java).setup().get()
        // One rejected finger must not end the activity; the callback is delivered on the main
        // looper, hence the idle.
        sensor.authenticationFails()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)

        sensor.authenticationSucceeds()
        ShadowLooper.idleMainLooper()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun errorReturnsCancelledWithToast() {
        val activity = Robolectric.buildActivity(BiometricActivity::class.java).setup().get()
        // The negative button cancels the prompt; clickDialogButton idles the looper, so the
        // result is set before the checks.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast())
    }
}
