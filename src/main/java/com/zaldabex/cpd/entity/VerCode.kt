/*
 * Wraps a single verification code string read from the VerCode JSON key.
 */
package com.zaldabex.cpd.entity

import com.google.gson.annotations.SerializedName

data class VerCode(@SerializedName("VerCode") val verCode: String? = null)
