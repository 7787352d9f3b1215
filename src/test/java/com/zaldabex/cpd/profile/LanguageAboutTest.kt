package com.zaldabex.cpd.profile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.activity.AboutActivity
import com.zaldabex.cpd.activity.ChangeLangActivity
import com.zaldabex.cpd.activity.WebActivity
import com.zaldabex.cpd.helper.LocaleManager
import com.zaldabex.cpd.widget.ComboView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 12 and 13: the language and about screens behind the profile tab. */
@RunWith(RobolectricTestRunner::class)
class LanguageAboutTest {

    @Test
    fun chooseLanguageCompleteSavesAndApplies() {
        val activity = Robolectric.buildActivity(ChangeLangActivity::class.java).setup().get()
        val group = activity.findViewById<ViewGroup>(R.id.langGroup)
        // Rows are tagged with language codes, en before zh, and the tests find rows by that tag.
        assertEquals(listOf("en", "zh"), (0 until group.childCount).map { group.getChildAt(it).tag })

        group.findViewWithTag<View>("zh").performClick()
        activity.findViewById<View>(R.id.completeButton).performClick()

        assertEquals("zh", LocaleManager.language)
        // Both the stored setting and the language in effect for the activity must change.
        assertEquals("zh", LocaleManager.getCurrentLanguage(activity))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "fr")
    fun phoneLanguageWithNoRowPreselectsNone() {
        // Runs under the fr qualifier; French has no row, so no ComboView may start checked.
        val activity = Robolectric.buildActivity(ChangeLangActivity::class.java).setup().get()
        val group = activity.findViewById<ViewGroup>(R.id.langGroup)
        assertTrue((0 until group.childCount).none { (group.getChildAt(it) as ComboView).checked })
    }

    @Test
    fun aboutShowsVersionTextsAndLinks() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        fun view(id: Int) = activity.findViewById<TextView>(id)
        assertEquals("Version 1.3.3.0", view(R.id.versionView).text.toString())
        assertEquals("Privacy policy", view(R.id.privacy_view).text.toString())
        // The description paragraphs are shown in Chinese only.
        assertEquals(View.GONE, view(R.id.descView0).visibility)

        view(R.id.license_view).performClick()
        val copyright = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, copyright.component?.className)
        assertEquals("https://web.example.com/copyright", copyright.dataString)

        view(R.id.user_agreement).performClick()
        val agreement = shadowOf(activity).nextStartedActivity
        // The agreement leaves the app as a bare ACTION_VIEW intent for whichever browser handles
        // it.
        assertEquals(Intent.ACTION_VIEW, agreement.action)
        assertEquals("http://www.vendor.example/userservice", agreement.dataString)
    }
}
