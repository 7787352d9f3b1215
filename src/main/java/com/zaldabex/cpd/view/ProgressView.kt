package com.zaldabex.cpd.view

interface ProgressView : BaseView {
    /**
     * Range and units are left to each implementation.
     */
    fun updateProgress(progress: Int)
}
