/*
 * Form row for entering a host and port under a title. The two fields are read as typed and
 * combined with a scheme chosen by a flag into a DvtDomain. isValidUrl checks the host text, and
 * callers can reach the raw fields through the getters.
 */
package com.zaldabex.cpd.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import com.zaldabex.cpd.R
import com.zaldabex.cpd.entity.DvtDomain

internal class DomainInputLayout(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private val titleView: TextView
    private val urlEditText: EditText
    private val portEditText: EditText

    companion object {
        // Accepts only input that does not start with a scheme such as "http://"
        private val schemeRegex = "^(?!\\w*:/*).*".toRegex()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_domain_input, this, true)

        titleView = findViewById(R.id.titleView)
        urlEditText = findViewById(R.id.urlEditText)
        portEditText = findViewById(R.id.portEditText)

        context?.obtainStyledAttributes(attrs, R.styleable.DomainInputLayout)?.run {
            // Index 0 of the DomainInputLayout styleable holds the title text.
            titleView.text = getString(0)

            recycle()
        }
    }

    fun setValues(url: String?, port: String) {
        urlEditText.setText(url, TextView.BufferType.EDITABLE)
        portEditText.setText(port, TextView.BufferType.EDITABLE)
    }

    var title: String?
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    var inputHint: String?
        get() = urlEditText.hint?.toString()
        set(value) {
            urlEditText.hint = value
        }

    var portHint: String?
        get() = portEditText.hint?.toString()
        set(value) {
            portEditText.hint = value
        }

    fun getUrlEditText() = urlEditText

    fun getPortEditText() = portEditText

    fun getUrl() = urlEditText.text.toString()

    fun getPort() = portEditText.text.toString()

    /**
     * The scheme comes only from the flag. Host and port are passed untrimmed, and the port may be
     * empty.
     */
    fun buildDomain(https: Boolean) = DvtDomain(if (https) "https" else "http", getUrl(), getPort())

    fun isValidUrl(): Boolean {
        return if (getUrl().isEmpty()) {
            false
        } else {
            getUrl().matches(schemeRegex)
        }
    }
}
