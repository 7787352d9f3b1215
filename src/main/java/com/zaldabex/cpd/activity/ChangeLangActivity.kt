/*
 * Lets the user pick the app language from the configured list. onCreate builds one ComboView per
 * configured entry, tagged with its key, and preselects the view whose tag contains the current
 * language. One click listener handles the two buttons and every item: item taps move the single
 * check mark, and Complete saves and applies the language only when it changed, then returns
 * RESULT_OK.
 */
package com.zaldabex.cpd.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldabex.cpd.Configurations
import com.zaldabex.cpd.R
import com.zaldabex.cpd.helper.LocaleManager
import com.zaldabex.cpd.widget.ComboView
import com.zaldabex.cpd.widget.CommonTitleBar
import com.zaldabex.cpd.widget.SettingsGroup

class ChangeLangActivity : BaseActivity(), View.OnClickListener {

    private val comboViews = mutableListOf<ComboView>()
    private var currentLang: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)

        findViewById<CommonTitleBar>(R.id.titleBar).apply {
            title = Configurations.getString("language_setting_title")
        }
        findViewById<TextView>(R.id.cancelButton).apply {
            text = Configurations.getString("cancel")
        }
        findViewById<TextView>(R.id.completeButton).apply {
            text = Configurations.getString("complete")

            setOnClickListener(this@ChangeLangActivity)
        }
        findViewById<TextView>(R.id.cancelButton).apply {
            setOnClickListener(this@ChangeLangActivity)
        }

        val languages = Configurations.configuration.languages
        // With no configured languages the screen closes at once, before any items are built.
        if ((languages?.size ?: 0) == 0) {
            finish()
            return
        }

        // Entries of all maps are flattened in order. A key repeated across maps yields several
        // views with the same tag, and checkLanguage checks them all.
        languages!!.flatMap {
            it.entries
        }.forEach {
            val lang = it.key
            val desc = it.value

            val comboView = ComboView(this@ChangeLangActivity, null).apply {
                tag = lang
                text = desc
            }

            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.change_lang_item_height))

            comboView.setOnClickListener(this@ChangeLangActivity)

            findViewById<SettingsGroup>(R.id.langGroup).addView(comboView, layoutParams)

            comboViews.add(comboView)
        }

        currentLang = LocaleManager.language
        // Matching uses contains: a tag "zh_CN" matches current "zh", and the first such view
        // wins. With no match, null unchecks every item.
        checkLanguage(comboViews.find {
            val tag = it.tag as? String
            tag?.contains(currentLang!!) ?: false
        }?.tag as String?)

    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.completeButton -> {
                // With nothing checked the default is "zh". A tag like "zh_CN" is cut to "zh"
                // before it is compared with currentLang.
                var lang = (comboViews.find { it.checked }?.tag as? String) ?: "zh"
                if (lang.contains("_")) {
                    lang = lang.split("_")[0]
                }
                // An unchanged language saves nothing and leaves the result unset.
                if (currentLang != lang) {
                    LocaleManager.saveLanguage(lang)
                    LocaleManager.updateLanguage(this, lang)
                    setResult(Activity.RESULT_OK)
                }
                finish()
            }
            R.id.cancelButton -> {
                finish()
            }
            else -> {
                // Any other click is an item tap; views without a String tag are ignored.
                val lang = (v.tag as? String) ?: return
                checkLanguage(lang)
            }
        }
    }

    /**
     * Checks only views whose tag equals lang exactly and unchecks all the others.
     */
    private fun checkLanguage(lang: String?) {

        comboViews.forEach {
            it.checked = it.tag == lang
        }
    }
}
