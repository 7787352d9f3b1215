/*
 * Keeps the current page index and forwards each change to the attached ProgressView.
 */
package com.zaldabex.cpd.viewmodel

import android.app.Application
import com.zaldabex.cpd.view.ProgressView

class MainViewModel(
    app: Application
) : BaseViewModel(app) {

    private var page = 0
    var listener: ProgressView? = null

    fun setPage(page: Int){
        this.page = page
        // With no listener attached, the page is stored but nothing is shown.
        listener?.showPage(page)
    }

}
