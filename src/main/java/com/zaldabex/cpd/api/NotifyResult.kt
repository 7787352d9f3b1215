/*
 * Gson fills the Result flag of a notification reply; it stays false when absent.
 */
package com.zaldabex.cpd.api

import com.google.gson.annotations.SerializedName

class NotifyResult {
    @JvmField
    @SerializedName("Result")
    var result: Boolean = false
}
